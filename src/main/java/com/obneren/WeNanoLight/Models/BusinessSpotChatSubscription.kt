/*
 * Parcelable record tying one account to a BusinessSpot chat, with whether that subscription is
 * muted.
 */
package com.obneren.WeNanoLight.Models

import android.os.Parcelable
import com.obneren.WeNanoLight.BusinessSpot
import kotlinx.android.parcel.Parcelize

@Parcelize
data class BusinessSpotChatSubscription(
    var businessSpot: BusinessSpot,
    var accountID: String,
    var muted: Boolean
                                       ): Parcelable
