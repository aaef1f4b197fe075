package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.FieldValue
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.WeNanoApp

/**
 * Adds the latest known location of the device to the user's location profile
 * (people/{account}/locationProfile). Without a user, a location fix or location sharing turned on
 * nothing is written.
 */
internal class LocationProfileListener(val helper: FirebaseHelper) : () -> Unit {
    override fun invoke() {
        val user = UserManager.user ?: return
        if (!user.person.sharedLocation) return
        val location = WeNanoApp.currentLocationObject ?: return
        helper.db.collection("people").document(user.accountID).collection("locationProfile").add(mapOf(
                "latitude" to location.latitude,
                "longitude" to location.longitude,
                "time" to FieldValue.serverTimestamp()
        ))
    }
}
