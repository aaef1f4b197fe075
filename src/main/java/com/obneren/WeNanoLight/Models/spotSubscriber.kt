/*
 * Holds one device's subscription record, with its device, account, FCM token and subscribe flag,
 * as a Parcelable. writeToParcel and the Parcel constructor must keep the same field order: three
 * strings, then the flag as an int.
 */
package com.obneren.WeNanoLight.Models

import android.os.Parcel
import android.os.Parcelable

data class spotSubscriber(
    var deviceID: String,
    var accountID: String,
    var fcmToken: String,
    var subscribes: Boolean
): Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(deviceID)
        parcel.writeString(accountID)
        parcel.writeString(fcmToken)
        // True is written as 1, and the constructor reads any nonzero int back as true.
        parcel.writeInt(if (subscribes) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<spotSubscriber> {
        override fun createFromParcel(parcel: Parcel): spotSubscriber {
            return spotSubscriber(parcel)
        }

        override fun newArray(size: Int): Array<spotSubscriber?> {
            return arrayOfNulls(size)
        }
    }
}
