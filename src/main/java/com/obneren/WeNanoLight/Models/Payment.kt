/*
 * Carries a payment's account, amount, note, currency and status flags, and parcels them for
 * passing between Android components. The optional person and business are written by their own
 * writeToParcel. Each is preceded by an int marker, 1 when present and 0 when null, which the
 * secondary constructor checks before calling that type's CREATOR. Reading must follow the write
 * order exactly.
 */
package com.obneren.WeNanoLight.Models

import android.os.Parcel
import android.os.Parcelable
import com.obneren.WeNanoLight.Business

/**
 * Every parameter except person and business has a default, so callers must always pass those two,
 * even if only as null.
 */
class Payment (var account: String = "",
               var person: Person?,
               var business: Business?,
               var amount: Double = 0.0,
               var note: String = "",
               var originatesFrom: String = "",
               var succeeded: Boolean = false,
               var currency: String = "NANO",
               var goToSend: Boolean = false
                      ) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        if (parcel.readInt() != 0) Person.CREATOR.createFromParcel(parcel) else null,
        if (parcel.readInt() != 0) Business.CREATOR.createFromParcel(parcel) else null,
        parcel.readDouble(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readString()!!,
        parcel.readInt() != 0
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(account)
        // The nested objects' fields sit inline between account and amount. The reader therefore
        // calls Person.CREATOR and Business.CREATOR at exactly these positions.
        if (person != null) {
            parcel.writeInt(1)
            person!!.writeToParcel(parcel, 0)
        }
        else {
            parcel.writeInt(0)
        }
        if (business != null) {
            parcel.writeInt(1)
            business!!.writeToParcel(parcel, 0)
        }
        else {
            parcel.writeInt(0)
        }
        parcel.writeDouble(amount)
        parcel.writeString(note)
        parcel.writeString(originatesFrom)
        parcel.writeInt(if (succeeded) 1 else 0)
        parcel.writeString(currency)
        parcel.writeInt(if (goToSend) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Payment> {
        override fun createFromParcel(parcel: Parcel): Payment {
            return Payment(parcel)
        }

        override fun newArray(size: Int): Array<Payment?> {
            return arrayOfNulls(size)
        }
    }

}
