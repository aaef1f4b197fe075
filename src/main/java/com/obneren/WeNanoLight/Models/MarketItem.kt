/*
 * Holds one market listing and lets Android pass it between components as a Parcel. writeToParcel
 * writes all fifteen fields in declaration order and the secondary constructor reads them back in
 * that same order, so adding, removing or reordering a field means changing both in step. The
 * companion CREATOR is what Android calls to rebuild single items and arrays.
 */
package com.obneren.WeNanoLight.Models

import android.os.Parcel
import android.os.Parcelable

data class MarketItem (
    var marketItemID: String,
    var spotID: String,
    var seller: String,
    var title: String,
    var description: String,
    var quantity: Int,
    var price: Double,
    var priceLocalCurrency: Double,
    var timeOfListing: Double,
    var imagePath: String,
    var active: Boolean,
    var sold: Boolean,
    var timeSold: Double,
    var buyer: String,
    val onWeNanoMarket: Boolean

) : Parcelable {
    /**
     * Reads values by position, matching writeToParcel. Each string is forced non-null with !!, so
     * a parcel holding a null in any string slot throws NullPointerException here.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readDouble(),
        parcel.readString()!!,
        parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(marketItemID)
        parcel.writeString(spotID)
        parcel.writeString(seller)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeInt(quantity)
        parcel.writeDouble(price)
        parcel.writeDouble(priceLocalCurrency)
        parcel.writeDouble(timeOfListing)
        parcel.writeString(imagePath)
        // Booleans travel as ints, 1 for true and 0 for false. The reader treats any nonzero value
        // as true, so active, sold and onWeNanoMarket round-trip exactly.
        parcel.writeInt(if (active) 1 else 0)
        parcel.writeInt(if (sold) 1 else 0)
        parcel.writeDouble(timeSold)
        parcel.writeString(buyer)
        parcel.writeInt(if (onWeNanoMarket) 1 else 0)
    }

    /**
     * Returns 0 because no file descriptors are written, which is the only thing this bitmask
     * reports.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MarketItem> {
        override fun createFromParcel(parcel: Parcel): MarketItem {
            return MarketItem(parcel)
        }

        override fun newArray(size: Int): Array<MarketItem?> {
            return arrayOfNulls(size)
        }
    }
}
