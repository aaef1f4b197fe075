package com.obneren.WeNanoLight.Models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A fundraiser of the "charity" collection. charityWebSite is stored under "charityWebsite".
 */
@Parcelize
data class Charity(
    var charityID: String = "",
    var organization: String = "",
    var orgDescription: String = "",
    var orgWebSite: String = "",
    var host: String = "",
    var title: String = "",
    var shortDescription: String = "",
    var description: String = "",
    var charityWebSite: String = "",
    var goalAmount: Double = 0.0,
    var currency: String = "NANO",
    var NANODonated: Double = 0.0,
    var donors: Int = 0,
    var timeStarts: Double = 0.0,
    var timeEnds: Double = 0.0,
    var fullyFunded: Boolean = false,
    var isActive: Boolean = false
) : Parcelable
