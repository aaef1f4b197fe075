/*
 * Holds one sponsor's details and makes it Parcelable, writing its five strings in a fixed order
 * that Creator reads back in the same order.
 */
package com.obneren.WeNanoLight.Models

import android.os.Parcel
import android.os.Parcelable

data class Sponsor(val sponsorID: String, val organization: String, var title: String,
                   var description: String, var iconPath: String): Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(sponsorID)
        dest.writeString(organization)
        dest.writeString(title)
        dest.writeString(description)
        dest.writeString(iconPath)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<Sponsor> {
        override fun createFromParcel(parcel: Parcel): Sponsor {
            // Every read is forced non-null, so a null string in the parcel throws here. Fields
            // are matched only by position, so reordering writeToParcel would swap values.
            return Sponsor(
                parcel.readString()!!, parcel.readString()!!, parcel.readString()!!,
                parcel.readString()!!, parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<Sponsor?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Sponsor> = Creator()
    }
}
