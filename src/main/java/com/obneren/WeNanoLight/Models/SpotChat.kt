/*
 * Pairs a Spot with its latest message, that message's time, a mute flag and a moderator-chat
 * flag, and flattens it into a Parcel. lastMessage is optional, so writeToParcel puts an int
 * marker (1 present, 0 absent) before it. The creator reads that marker to decide whether to parse
 * a SpotMessage, so both sides must keep the same order.
 */
package com.obneren.WeNanoLight.Models

import android.os.Parcel
import android.os.Parcelable

data class SpotChat(var spot: Spot, var lastMessage: SpotMessage? = null, var lastMessageTime: Double, var muted: Boolean, var isModchat: Boolean = false) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        spot.writeToParcel(parcel, 0)
        if (lastMessage != null) {
            parcel.writeInt(1)
            lastMessage!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeDouble(lastMessageTime)
        parcel.writeInt(if (muted) 1 else 0)
        // isModchat defaults to false in the constructor but is still written, so a parceled copy
        // keeps a true value.
        parcel.writeInt(if (isModchat) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SpotChat> = object : Parcelable.Creator<SpotChat> {
            override fun createFromParcel(parcel: Parcel): SpotChat {
                val spot = Spot.CREATOR.createFromParcel(parcel)
                var lastMessage: SpotMessage? = null
                // When the marker is 0, no message bytes follow, so the next read is
                // lastMessageTime.
                if (parcel.readInt() != 0) {
                    lastMessage = SpotMessage.CREATOR.createFromParcel(parcel)
                }
                return SpotChat(spot,
                    lastMessage,
                    parcel.readDouble(),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<SpotChat?> {
                return arrayOfNulls(size)
            }
        }
    }
}
