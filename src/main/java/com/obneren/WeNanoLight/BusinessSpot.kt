/*
 * BusinessSpot carries one spot's payout settings and can be parcelled between Android components.
 * writeToParcel and the parcel constructor must keep the same field order and types. Booleans are
 * written as 1 or 0 ints, and distancePayout is the only Long. Changing either side alone shifts
 * every later read.
 */
package com.obneren.WeNanoLight

import android.os.Parcel
import android.os.Parcelable

class BusinessSpot (
    val spotAccount: String,
    val businessID: String,
    val userID: String,
    val remainingAmount: Double,
    val minPayout: Double,
    val nrOfPayouts: Int,
    val distancePayout: Long,
    val daysBetweenPayout: Int,
    val active: Boolean,
    val timeStarted: Double,
    val allowContributions: Boolean,
    val isGlobal: Boolean,
    val customMessage: String,
    var payoutPercentage: Double,
    var secretWord: String,
    var fixedPayout: Boolean,
    var fixedPayoutAmount: Double) : Parcelable {
    /**
     * Reads mirror the write order exactly. A null in any string slot throws on the forced
     * non-null, and any nonzero int becomes true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readInt() != 0,
        parcel.readDouble(),
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readString()!!,
        parcel.readDouble(),
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readDouble()) {
    }

    /**
     * The write order here is the read order the parcel constructor expects.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(spotAccount)
        parcel.writeString(businessID)
        parcel.writeString(userID)
        parcel.writeDouble(remainingAmount)
        parcel.writeDouble(minPayout)
        parcel.writeInt(nrOfPayouts)
        parcel.writeLong(distancePayout)
        parcel.writeInt(daysBetweenPayout)
        parcel.writeInt(if (active) 1 else 0)
        parcel.writeDouble(timeStarted)
        parcel.writeInt(if (allowContributions) 1 else 0)
        parcel.writeInt(if (isGlobal) 1 else 0)
        parcel.writeString(customMessage)
        parcel.writeDouble(payoutPercentage)
        parcel.writeString(secretWord)
        parcel.writeInt(if (fixedPayout) 1 else 0)
        parcel.writeDouble(fixedPayoutAmount)
    }

    /**
     * No file descriptors are written, so this returns zero.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * CREATOR rebuilds instances through the parcel constructor, and newArray returns an array of
     * nulls of the requested size.
     */
    companion object CREATOR : Parcelable.Creator<BusinessSpot> {
        override fun createFromParcel(parcel: Parcel): BusinessSpot {
            return BusinessSpot(parcel)
        }

        override fun newArray(size: Int): Array<BusinessSpot?> {
            return arrayOfNulls(size)
        }
    }

}
