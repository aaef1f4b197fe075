package com.obneren.WeNanoLight.Models

import com.google.android.libraries.maps.model.LatLng

/**
 * A user's point on the heat map; timeUpdated is in seconds since the epoch.
 */
data class Heat(
    var accountID: String,
    var timeUpdated: Double,
    var location: LatLng,
    var active: Boolean
)
