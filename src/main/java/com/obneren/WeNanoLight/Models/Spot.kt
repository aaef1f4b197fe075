/*
 * Lets a Spot, a record with many fields, be passed between Android components as a Parcelable.
 * writeToParcel flattens every constructor property, in constructor order, into a Parcel. The
 * nested Creator rebuilds a Spot by reading the same sequence back. CREATOR exposes that Creator
 * to the framework. The write order and the read order form one shared layout, so any change to
 * one must be made to the other in the same position.
 */
package com.obneren.WeNanoLight.Models

import android.os.Parcel
import android.os.Parcelable

/**
 * Parameters with defaults can be left out when a Spot is built in code, but the parcel always
 * writes and reads all of them, so defaults are never applied during unparcelling.
 */
data class Spot(val spotAccount: String, var title: String, val address: String, val initialAmount: Double, val remainingAmount: Double, val latitude: Double, val longitude: Double, val isPublic: Boolean, var minPayout: Double, val nrOfPayouts: Int, val encryptedSeed: String, val iv: String, val hostAccount: String, var distancePayout: Long, var daysBetweenPayout: Double, var active: Boolean, var removed: Boolean,  val timeStarted: Double, val allowContributions: Boolean, var timeEnds: Double, val refundAccount: String, var isGlobal: Boolean, val customMessage: String, var chatLocalization: String, var payoutRestriction: Boolean, var payoutContentRequirement: Boolean,  var payoutContentType: String, var payoutContentDescription: String = "", var verificationInstructions: String = "", val chatRestriction: Boolean, var spotImage: String, var totalPayedOut: Double, var allowContent: Boolean, var moderateContent: Boolean, var hasMarketplace: Boolean, var hasWeNanoMarket: Boolean, var isMilestone: Boolean, var spotIconImage: String, var isCharity: Boolean = false, var charityID: String = "", var sponsorID: String = "", var isSponsored: Boolean = false, var outOfTokens: Boolean = false, var payoutVerificationQuestions: ArrayList<String> = arrayListOf(), var lastAction: Double = 0.0): Parcelable {



    /**
     * Zero declares that the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcels carry no field names, only position. Each write here must line up with the matching
     * read in createFromParcel, or later values shift into the wrong properties.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(spotAccount)
        parcel.writeString(title)
        parcel.writeString(address)
        parcel.writeDouble(initialAmount)
        parcel.writeDouble(remainingAmount)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        // Booleans are written as ints, so true becomes 1 and false becomes 0. On reading,
        // `readInt() != 0` maps 1 back to true and 0 back to false.
        parcel.writeInt(if (isPublic) 1 else 0)
        parcel.writeDouble(minPayout)
        parcel.writeInt(nrOfPayouts)
        parcel.writeString(encryptedSeed)
        parcel.writeString(iv)
        parcel.writeString(hostAccount)
        parcel.writeLong(distancePayout)
        parcel.writeDouble(daysBetweenPayout)
        parcel.writeInt(if (active) 1 else 0)
        parcel.writeInt(if (removed) 1 else 0)
        parcel.writeDouble(timeStarted)
        parcel.writeInt(if (allowContributions) 1 else 0)
        parcel.writeDouble(timeEnds)
        parcel.writeString(refundAccount)
        parcel.writeInt(if (isGlobal) 1 else 0)
        parcel.writeString(customMessage)
        parcel.writeString(chatLocalization)
        parcel.writeInt(if (payoutRestriction) 1 else 0)
        parcel.writeInt(if (payoutContentRequirement) 1 else 0)
        parcel.writeString(payoutContentType)
        parcel.writeString(payoutContentDescription)
        parcel.writeString(verificationInstructions)
        parcel.writeInt(if (chatRestriction) 1 else 0)
        parcel.writeString(spotImage)
        parcel.writeDouble(totalPayedOut)
        parcel.writeInt(if (allowContent) 1 else 0)
        parcel.writeInt(if (moderateContent) 1 else 0)
        parcel.writeInt(if (hasMarketplace) 1 else 0)
        parcel.writeInt(if (hasWeNanoMarket) 1 else 0)
        parcel.writeInt(if (isMilestone) 1 else 0)
        parcel.writeString(spotIconImage)
        parcel.writeInt(if (isCharity) 1 else 0)
        parcel.writeString(charityID)
        parcel.writeString(sponsorID)
        parcel.writeInt(if (isSponsored) 1 else 0)
        parcel.writeInt(if (outOfTokens) 1 else 0)
        // This is paired with createStringArrayList on the read side, which yields a new ArrayList
        // of the question strings.
        parcel.writeStringList(payoutVerificationQuestions)
        // The final value written, so it must also be the final argument read in createFromParcel.
        parcel.writeDouble(lastAction)
    }

    /**
     * Rebuilds a Spot by calling the constructor with reads in exactly the order writeToParcel
     * wrote them.
     */
    class Creator : Parcelable.Creator<Spot> {
        override fun createFromParcel(parcel: Parcel): Spot {
            // Each `readString()!!` throws a NullPointerException if the parcel holds a null
            // string at that position. To add a property, append one write after lastAction and
            // one read as the last argument here.
            return Spot(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readDouble(), parcel.readDouble(), parcel.readDouble(), parcel.readDouble(), parcel.readInt() != 0, parcel.readDouble(), parcel.readInt(), parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readLong(), parcel.readDouble(), parcel.readInt() != 0, parcel.readInt() != 0, parcel.readDouble(), parcel.readInt() != 0, parcel.readDouble(), parcel.readString()!!, parcel.readInt() != 0, parcel.readString()!!, parcel.readString()!!, parcel.readInt() != 0, parcel.readInt() != 0, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readInt() != 0, parcel.readString()!!, parcel.readDouble(), parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0, parcel.readString()!!, parcel.readInt() != 0, parcel.readString()!!, parcel.readString()!!, parcel.readInt() != 0, parcel.readInt() != 0, parcel.createStringArrayList()!!, parcel.readDouble())

        }

        /**
         * Used when the framework unparcels arrays of Spot; the slots start as null and are filled
         * by the caller.
         */
        override fun newArray(size: Int): Array<Spot?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Spot> = Creator()
    }

}
