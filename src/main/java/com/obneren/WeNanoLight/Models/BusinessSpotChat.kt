/*
 * A Parcelable data class, so a spot chat can travel in Android Bundles and equality compares all
 * five fields.
 */
package com.obneren.WeNanoLight.Models

import android.os.Parcelable
import com.obneren.WeNanoLight.Business
import com.obneren.WeNanoLight.BusinessSpot
import kotlinx.android.parcel.Parcelize

@Parcelize
data class BusinessSpotChat (
    var spot: BusinessSpot,
    var business: Business,
    var lastMessage: SpotMessage? = null,
    var lastMessageTime: Double,
    var muted: Boolean
                             ): Parcelable
