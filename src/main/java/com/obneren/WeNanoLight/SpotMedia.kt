/*
 * Holds one uploaded media item and converts it to and from an Android Parcel. writeToParcel
 * writes the fields in a fixed order, and Creator.createFromParcel reads them back in that same
 * order, passing nested Spot, Person and LatLng values to their own parcel code, so any change to
 * one order must be matched in the other.
 */
package com.obneren.WeNanoLight

import android.os.Parcel
import android.os.Parcelable
import com.google.android.libraries.maps.model.LatLng
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.Spot

class SpotMedia(var ID: String, var url: String, var mediaType: String, var spot: Spot, var owner: Person,
                var deviceID: String, var timeUploaded: Double, var location: LatLng, var likes: Int, var amountTipped: Double,
                var reports: Int, var pending: Boolean, var approved: Boolean, var banned: Boolean, var description: String = "") : Parcelable {


    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {

        writeString(ID)
        writeString(url)
        writeString(mediaType)
        // Nested objects are written inline, so the reader must use up exactly what each one wrote
        // before the next field is read.
        spot.writeToParcel(parcel, 0)
        owner.writeToParcel(parcel, 0)
        writeString(deviceID)
        writeDouble(timeUploaded)
        location.writeToParcel(parcel,0)
        writeInt(likes)
        writeDouble(amountTipped)
        writeInt(reports)
        // Booleans are stored as ints, 1 or 0; the reader treats any non-zero value as true.
        writeInt(if (pending) 1 else 0)
        writeInt(if (approved) 1 else 0)
        writeInt(if (banned) 1 else 0)
        writeString(description)
    }

    class Creator : Parcelable.Creator<SpotMedia> {
        override fun createFromParcel(parcel: Parcel) = parcel.run {
            SpotMedia(
                    readString()!!,
                    readString()!!,
                    readString()!!,
                    Spot.CREATOR.createFromParcel(parcel),
                    Person.CREATOR.createFromParcel(parcel),
                    readString()!!,
                    readDouble(),
                    LatLng.CREATOR.createFromParcel(parcel),
                    readInt(),
                    readDouble(),
                    readInt(),
                    readInt() != 0,
                    readInt() != 0,
                    readInt() != 0,
                    readString()!!
            )
        }

        override fun newArray(size: Int) = Array<SpotMedia?>(size) { null }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<SpotMedia> = Creator()
    }
}
