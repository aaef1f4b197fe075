/*
 * Carries a promotion's terms, schedule, status flags and sign-up and sales counts as a Parcelable
 * so Android can pass it between components. writeToParcel writes sixteen values and
 * createFromParcel reads them back by position, so adding, removing or reordering a field means
 * changing both together.
 */
package com.obneren.WeNanoLight.Models

import android.os.Parcel
import android.os.Parcelable

class Promotion(var promotionID: String, var businessID: String, var title: String, var timeRequirement: Int,
                var newCustomerOnly: Boolean, var itemDescription: String, var itemCount: Int, var itemPrice: Double,
                var timeSetup: Double, var timeStarts: Double, var timeEnds: Double, var isActive: Boolean,
                var isRunning: Boolean, var isFinished: Boolean, var signUps: Int, var sold: Int) : Parcelable
{
    override fun describeContents(): Int { return 0 }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(promotionID)
        dest.writeString(businessID)
        dest.writeString(title)
        dest.writeInt(timeRequirement)
        // Booleans go in as ints, with true as 1 and false as 0, and the reader maps any non-zero
        // int to true.
        dest.writeInt(if (newCustomerOnly) 1 else 0)
        dest.writeString(itemDescription)
        dest.writeInt(itemCount)
        dest.writeDouble(itemPrice)
        dest.writeDouble(timeSetup)
        dest.writeDouble(timeStarts)
        dest.writeDouble(timeEnds)
        dest.writeInt(if (isActive) 1 else 0)
        dest.writeInt(if (isRunning) 1 else 0)
        dest.writeInt(if (isFinished) 1 else 0)
        dest.writeInt(signUps)
        dest.writeInt(sold)
    }

    companion object CREATOR : Parcelable.Creator<Promotion> {
        override fun createFromParcel(source: Parcel): Promotion {
            // The arguments must follow the write order exactly, since the parcel keeps no field
            // names and a mismatch puts values into the wrong fields. Each readString result is
            // forced with !!, so a null string fails here.
            return Promotion(
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readInt(),
                source.readInt() != 0,
                source.readString()!!,
                source.readInt(),
                source.readDouble(),
                source.readDouble(),
                source.readDouble(),
                source.readDouble(),
                source.readInt() != 0,
                source.readInt() != 0,
                source.readInt() != 0,
                source.readInt(),
                source.readInt()
            )
        }

        /**
         * Gives an array of nulls of the requested size for parcels holding several promotions.
         */
        override fun newArray(size: Int): Array<Promotion?> { return arrayOfNulls(size) }
    }
}
