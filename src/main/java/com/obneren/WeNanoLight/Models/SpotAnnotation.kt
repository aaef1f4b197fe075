/*
 * Wraps a Spot with map display state (position, payment flags, opacity, icon, subscription) so it
 * can act as a map cluster item and be passed between Android components in a Parcel. The cluster
 * getters take title and snippet from the wrapped spot and position from coordinate. writeToParcel
 * and CREATOR rely on the same field order, and every Boolean travels as an int.
 */
package com.obneren.WeNanoLight.Models

import android.os.Parcel
import android.os.Parcelable
import com.google.android.libraries.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

data class SpotAnnotation(var spot: Spot, val coordinate: LatLng, val payable: Boolean, val paymentStatus: String, val paymentWait: Double, val outOfRange: Boolean, val alpha: Float, val icon: String, var subscribes: Boolean) : Parcelable, ClusterItem {

    override fun getSnippet(): String {
        return spot.customMessage
    }

    override fun getTitle(): String {
        return spot.title
    }

    override fun getPosition(): LatLng {
        return coordinate
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Fields are written in constructor order so CREATOR can read them back by position;
        // changing one side alone shifts every later read.
        spot.writeToParcel(parcel, 0)
        coordinate.writeToParcel(parcel, 0)
        // True is written as 1 and false as 0, and the reader treats any nonzero int as true.
        parcel.writeInt(if (payable) 1 else 0)
        parcel.writeString(paymentStatus)
        parcel.writeDouble(paymentWait)
        parcel.writeInt(if (outOfRange) 1 else 0)
        parcel.writeFloat(alpha)
        parcel.writeString(icon)
        parcel.writeInt(if (subscribes) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SpotAnnotation> = object : Parcelable.Creator<SpotAnnotation> {
            override fun createFromParcel(parcel: Parcel): SpotAnnotation {
                // Kotlin evaluates these arguments left to right, so the read order matches the
                // write order; swapping arguments swaps reads.
                return SpotAnnotation(Spot.CREATOR.createFromParcel(parcel),
                    LatLng.CREATOR.createFromParcel(parcel),
                    parcel.readInt() != 0,
                    parcel.readString()!!,
                    parcel.readDouble(),
                    parcel.readInt() != 0,
                    parcel.readFloat(),
                    parcel.readString()!!,
                    parcel.readInt() != 0)
            }

            override fun newArray(size: Int): Array<SpotAnnotation?> {
                return arrayOfNulls(size)
            }
        }
    }
}
