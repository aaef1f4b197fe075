/*
 * Business holds one business listing. Because it is Parcelable, it can be passed between Android
 * components, and because it is a ClusterItem, map clustering can read its position, title and
 * snippet. writeToParcel writes the fields in declaration order, and the parcel constructor reads
 * them back in exactly that order. Booleans travel as 1 or 0 ints, and the optional promotion is
 * preceded by a presence int. Any added, removed or reordered field must change in both places, or
 * every later read lands on the wrong value.
 */
package com.obneren.WeNanoLight

import android.os.Parcel
import android.os.Parcelable
import com.google.android.libraries.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import com.obneren.WeNanoLight.Models.Promotion

/**
 * The title getter is renamed on the JVM so it does not clash with the getTitle override required
 * by ClusterItem.
 */
class Business(
    val ID: String,
    val userID: String,
    @get:JvmName("titleValue") var title: String,
    var shortDescription: String,
    var description: String,
    var website: String,
    val email: String,
    var category: String,
    var latitude: Double,
    var longitude: Double,
    var address: String,
    var city: String,
    var country: String,
    var acceptsTip: Boolean,
    var acceptsNano: Boolean,
    val isVerified: Boolean,
    val isOpen: Boolean,
    val isActive: Boolean,
    var isSpotOpen: Boolean,
    val isApproved: Boolean,
    var spotAccount: String,
    var tipAccount: String,
    var mainAccount: String,
    var activePromotion: Promotion?) : Parcelable, ClusterItem {
    // Storage file name of the business image under businesses/<account>/; not stored yet, so "".
    var image: String = ""

    /**
     * Each readString is forced non-null, so a parcel holding null in a string slot throws here.
     * The last int picks whether a Promotion follows. The image field is not written, so a
     * restored object has it back at "".
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt().let {if (it != 0) Promotion.CREATOR.createFromParcel(parcel) else null}) {

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ID)
        parcel.writeString(userID)
        parcel.writeString(title)
        parcel.writeString(shortDescription)
        parcel.writeString(description)
        parcel.writeString(website)
        parcel.writeString(email)
        parcel.writeString(category)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeString(address)
        parcel.writeString(city)
        parcel.writeString(country)
        parcel.writeInt(if (acceptsTip) 1 else 0)
        parcel.writeInt(if (acceptsNano) 1 else 0)
        parcel.writeInt(if (isVerified) 1 else 0)
        parcel.writeInt(if (isOpen) 1 else 0)
        parcel.writeInt(if (isActive) 1 else 0)
        parcel.writeInt(if (isSpotOpen) 1 else 0)
        parcel.writeInt(if (isApproved) 1 else 0)
        parcel.writeString(spotAccount)
        parcel.writeString(tipAccount)
        parcel.writeString(mainAccount)

        // presence flag for the optional promotion, read back by the parcel constructor
        val promotion = activePromotion
        // Copying activePromotion into a local val lets it smart-cast, since the var property
        // could otherwise change between the check and the write.
        if (promotion != null) {
            parcel.writeInt(1)
            promotion.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Clustering shows shortDescription as the marker snippet.
     */
    override fun getSnippet(): String {
        return shortDescription
    }

    /**
     * Clustering reads the title through this getter.
     */
    override fun getTitle(): String {
        return title
    }

    /**
     * A new LatLng is built from the current coordinates on each call, so edits to latitude or
     * longitude move the item.
     */
    override fun getPosition(): LatLng {
        return LatLng(latitude, longitude)
    }


    /**
     * Android looks up a static CREATOR field to rebuild parcelled objects, so naming the
     * companion CREATOR exposes it under that name.
     */
    companion object CREATOR : Parcelable.Creator<Business> {
        override fun createFromParcel(parcel: Parcel): Business {
            return Business(parcel)
        }

        override fun newArray(size: Int): Array<Business?> {
            return arrayOfNulls(size)
        }
    }

}
