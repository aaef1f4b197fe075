/*
 * Plain record of one report a person filed against a spot and one of its messages.
 */
package com.obneren.WeNanoLight.Models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcelable code, so every field type must itself be parcelable.
 */
@Parcelize
data class SpotReport(
    var reportID: String,
    var spot: Spot,
    var spotMessage: SpotMessage,
    var reporter: Person,
    var timeOfReport: Double,
    var reason: String,
    var moderated: Boolean
) : Parcelable
