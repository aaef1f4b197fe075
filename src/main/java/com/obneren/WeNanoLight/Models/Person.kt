/*
 * Holds a user's profile, sharing choices, optional map location and avatar or image data, and
 * turns them into a Parcel for passing between Android components. writeToParcel and the secondary
 * constructor walk all sixteen fields in the same order. Booleans become the ints 1 or 0, and the
 * nullable LatLng is preceded by a presence marker. Any change to the field list must be made in
 * both places.
 */
package com.obneren.WeNanoLight.Models

import android.os.Parcel
import android.os.Parcelable
import com.google.android.libraries.maps.model.LatLng

class Person (
    var account: String,
    var nickName: String,
    var status: String,
    var sharedProfile: Boolean,
    var sharedLocation: Boolean,
    var location: LatLng?,
    var distance: Int,
    var headBlock: String,
    var country: String,
    var verified: Boolean,
    var spender: Boolean,
    var timeRegistered: Double,
    var useAvatar: Boolean,
    var avatarKey: String,
    var imageSmall: String,
    var imageBig: String
    ): Parcelable {
    /**
     * If the location marker is 0, nothing more is read for location and the next read is
     * distance. Otherwise LatLng.CREATOR consumes the coordinates first.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        if (parcel.readInt() != 0) LatLng.CREATOR.createFromParcel(parcel) else null,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readDouble(),
        parcel.readInt() != 0,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(account)
        parcel.writeString(nickName)
        parcel.writeString(status)
        parcel.writeInt(if (sharedProfile) 1 else 0)
        parcel.writeInt(if (sharedLocation) 1 else 0)
        // The marker must be written even when location is null, or every later field would be
        // read one slot early.
        if (location != null) {
            parcel.writeInt(1);
            location!!.writeToParcel(parcel, 0);
        }
        else {
            parcel.writeInt(0);
        }
        parcel.writeInt(distance)
        parcel.writeString(headBlock)
        parcel.writeString(country)
        parcel.writeInt(if (verified) 1 else 0)
        parcel.writeInt(if (spender) 1 else 0)
        parcel.writeDouble(timeRegistered)
        parcel.writeInt(if (useAvatar) 1 else 0)
        parcel.writeString(avatarKey)
        parcel.writeString(imageSmall)
        parcel.writeString(imageBig)
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Person> {
        override fun createFromParcel(parcel: Parcel): Person {
            return Person(parcel)
        }

        override fun newArray(size: Int): Array<Person?> {
            return arrayOfNulls(size)
        }
    }
}
