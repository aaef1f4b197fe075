/*
 * Immutable record of one shop: its owner, listing text, category, map position and address, with
 * open, active and approved flags and an account.
 */
package com.obneren.WeNanoLight.Models

import com.google.android.libraries.maps.model.LatLng

data class Shop(
    val shopID: String, val userID: String, val title: String, val description: String,
    val email: String, val category: String, val location: LatLng, val address: String,
    val city: String, val country: String, val isOpen: Boolean, val isActive: Boolean,
    val isApproved: Boolean, val account: String
)
