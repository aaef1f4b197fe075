/*
 * Links a Spot to an account ID and a mute flag, and flattens them into a Parcel in the order
 * spot, account ID, mute int.
 */
package com.obneren.WeNanoLight.Models

import android.os.Parcel
import android.os.Parcelable

data class SpotChatSubscription(var spot: Spot, var accountID: String, var muted: Boolean) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        spot.writeToParcel(parcel, 0)
        parcel.writeString(accountID)
        parcel.writeInt(if (muted) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SpotChatSubscription> = object : Parcelable.Creator<SpotChatSubscription> {
            override fun createFromParcel(parcel: Parcel): SpotChatSubscription {
                return SpotChatSubscription(Spot.CREATOR.createFromParcel(parcel),
                    parcel.readString()!!,
                    parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<SpotChatSubscription?> {
                return arrayOfNulls(size)
            }
        }
    }
}
