/*
 * Holds a private chat summary (names, last message and its time, mute flag) as a Parcelable;
 * writeToParcel and CREATOR.createFromParcel must handle the fields in the same order.
 */
package com.obneren.WeNanoLight.Models

import android.os.Parcel
import android.os.Parcelable

data class PrivateChat(var accountID: String, var userName: String, var messageUsername: String, var lastMessageTime: Double, var lastMessage: String, var muted: Boolean) : Parcelable {

    override fun describeContents()
            : Int { return 0 }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(accountID)
        dest.writeString(userName)
        dest.writeString(messageUsername)
        dest.writeDouble(lastMessageTime)
        dest.writeString(lastMessage)
        // The muted flag is stored as 1 or 0, and createFromParcel turns any non-zero int back
        // into true.
        dest.writeInt(if (muted) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<PrivateChat> {
        override fun createFromParcel(source: Parcel): PrivateChat {
            // Reads in exactly the order written above, and a null string in the parcel makes !!
            // throw.
            return PrivateChat(
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readDouble(),
                source.readString()!!,
                source.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<PrivateChat?> { return arrayOfNulls(size) }
    }
}
