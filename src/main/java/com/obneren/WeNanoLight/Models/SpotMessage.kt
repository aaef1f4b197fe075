/*
 * Holds one chat message, covering plain text, media, market items, payout requests and transfer
 * details, and lets it cross Android component boundaries as a Parcelable. writeToParcel flattens
 * all 29 properties in a fixed order, and the nested Creator reads them back in that same order to
 * rebuild the object. Any property added, removed or reordered must change in both places
 * together, or later values will be read into the wrong fields.
 */
package com.obneren.WeNanoLight.Models

import android.os.Parcel
import android.os.Parcelable

/**
 * All properties are mutable and non-null. The defaulted ones can be omitted by callers; equality
 * and hashing as a data class span every constructor property.
 */
data class SpotMessage (//Message is for every message including media
    var ID: String,
    var spotAccount: String,
    var accountID: String,
    var toBusiness: Boolean,
    var fromTeleport: Boolean,
    var fromLocal: Boolean,
    var message: String,
    var includesTransation: Boolean, //If should handle transation
    var isMedia: Boolean,
    var mediaType: String,
    var mediaID: String,
    var isMarketItem: Boolean = false,
    var marketItemID: String = "",
    var isPayoutRequest: Boolean,
    var isCharity: Boolean = false,
    var sender: String,
    var senderUserName: String,
    var amount: Double = 0.0,
    var blockHash: String = "",
    var receiverAccount: String = "",
    var receiverUserName: String = "",
    var timeSent: Double,
    var notified: Boolean = false,
    var deleted: Boolean = false,
    var reported: Boolean = false,
    var imageType: String = "",
    var imageName: String = "",
    var receiveImageType: String = "",
    var receiveImageName: String = "") : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ID)
        parcel.writeString(spotAccount)
        parcel.writeString(accountID)
        // Booleans travel as ints, 1 for true and 0 for false. The reader treats any nonzero value
        // as true.
        parcel.writeInt(if (toBusiness) 1 else 0)
        parcel.writeInt(if (fromTeleport) 1 else 0)
        parcel.writeInt(if (fromLocal) 1 else 0)
        parcel.writeString(message)
        parcel.writeInt(if (includesTransation) 1 else 0)
        parcel.writeInt(if (isMedia) 1 else 0)
        parcel.writeString(mediaType)
        parcel.writeString(mediaID)
        parcel.writeInt(if (isMarketItem) 1 else 0)
        parcel.writeString(marketItemID)
        parcel.writeInt(if (isPayoutRequest) 1 else 0)
        parcel.writeInt(if (isCharity) 1 else 0)
        parcel.writeString(sender)
        parcel.writeString(senderUserName)
        // amount and, below, timeSent are the only properties written as doubles. They must be
        // read with readDouble at the matching positions.
        parcel.writeDouble(amount)
        parcel.writeString(blockHash)
        parcel.writeString(receiverAccount)
        parcel.writeString(receiverUserName)
        parcel.writeDouble(timeSent)
        parcel.writeInt(if (notified) 1 else 0)
        parcel.writeInt(if (deleted) 1 else 0)
        parcel.writeInt(if (reported) 1 else 0)
        parcel.writeString(imageType)
        parcel.writeString(imageName)
        parcel.writeString(receiveImageType)
        parcel.writeString(receiveImageName)
    }

    /**
     * Returning 0 declares that the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<SpotMessage> {
        /**
         * Every String property is non-null, so writeString never writes null here. The !! on each
         * read relies on that.
         */
        override fun createFromParcel(parcel: Parcel): SpotMessage {
            // Fields are read in the same order writeToParcel writes them
            return SpotMessage(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readDouble(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readDouble(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!)
        }

        /**
         * Used by the framework when it unparcels arrays of messages. The slots start as null.
         */
        override fun newArray(size: Int): Array<SpotMessage?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SpotMessage> = Creator()
    }
}
