package com.obneren.WeNanoLight.Models

import com.google.firebase.firestore.ListenerRegistration
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.TransactionHelper
import com.obneren.WeNanoLight.WeNanoApp

/**
 * Keeps the Firestore listeners that outlive a single screen; AppLifecycleTracker removes them
 * when the app goes to the background.
 */
class ListenerManager {
    var pendingListener: ListenerRegistration? = null
    var activityListener: ListenerRegistration? = null

    // Receives every pending block sent to the user's account while the app is in the foreground.
    fun startPendingListener() {
        pendingListener?.remove()
        FirebaseHelper().listenToPendingBlocks { blocks ->
            TransactionHelper(WeNanoApp.getInstance()).receivePendingBlocks(blocks)
        }
    }

    companion object {
        val listener = ListenerManager()
    }
}
