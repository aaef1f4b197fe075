/*
 * Immutable record of one spot payout: accounts, type, amount, hash, time, location, distance,
 * spot range, device and visibility.
 */
package com.obneren.WeNanoLight.Models

import com.google.android.libraries.maps.model.LatLng

data class SpotPayOut(val spotAccount: String, val hostAccount: String, val userAccount: String,
                      val type: String, val amount: Double, val hash: String, val time: Long,
                      val location: LatLng, val distance: Long, val spotRange: Long,
                      val deviceID: String, val isPublic: Boolean)
