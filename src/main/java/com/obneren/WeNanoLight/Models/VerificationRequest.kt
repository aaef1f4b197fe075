/*
 * Carries one verification request between Android components as a Parcelable, holding its IDs,
 * token, location, request time and content flags. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them: five strings, the LatLng, the double, a flag stored
 * as an int, a string, another flag, then a string. Adding or reordering a field means changing
 * both sides together.
 */
package com.obneren.WeNanoLight.Models

import android.os.Parcel
import android.os.Parcelable
import com.google.android.libraries.maps.model.LatLng

data class VerificationRequest(
    var verificationID: String,
    var spotAccount: String,
    var account: String,
    var deviceID: String,
    var fcmToken: String,
    var location: LatLng,
    var timeOfRequest: Double,
    var includesContent: Boolean,
    var contentID: String,
    var isFallback: Boolean = false,
    var pictureValidateMTurk: String = ""
): Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        LatLng.CREATOR.createFromParcel(parcel),
        parcel.readDouble(),
        parcel.readInt() != 0,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(verificationID)
        parcel.writeString(spotAccount)
        parcel.writeString(account)
        parcel.writeString(deviceID)
        parcel.writeString(fcmToken)
        // LatLng writes itself inline, and the constructor reads it back with LatLng.CREATOR at
        // the same position.
        location.writeToParcel(parcel, 0)
        parcel.writeDouble(timeOfRequest)
        // Booleans are written as 1 or 0, and reading treats any nonzero int as true.
        parcel.writeInt(if (includesContent) 1 else 0)
        parcel.writeString(contentID)
        parcel.writeInt(if (isFallback) 1 else 0)
        parcel.writeString(pictureValidateMTurk)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VerificationRequest> {
        override fun createFromParcel(parcel: Parcel): VerificationRequest {
            return VerificationRequest(parcel)
        }

        override fun newArray(size: Int): Array<VerificationRequest?> {
            return arrayOfNulls(size)
        }
    }
}
