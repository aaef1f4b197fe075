/*
 * Passes each snapshot of a Spot document to FirebaseHelper.getSpotInfoFromDB, then hands the
 * result and the current registration to the completion.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.obneren.WeNanoLight.Models.Spot
import kotlin.jvm.internal.Ref

/**
 * Receives Spot data, prerequisite for further Spot queries
 */
class SpotEventListener(val completion: (ListenerRegistration?, Spot?, Error?) -> Unit, val listener: Ref.ObjectRef<ListenerRegistration?>) : EventListener<DocumentSnapshot> {
    override fun onEvent(snapshot: DocumentSnapshot?, error: FirebaseFirestoreException?) {
        // On a Firestore error all three arguments are null, the same as for a missing document,
        // so both cases reach the caller the same way.
        if (error != null) {
            completion(null, null, null)
        } else if (snapshot != null && snapshot.exists()) {
            val spot = FirebaseHelper.getSpotInfoFromDB(snapshot)
            // The Error argument is always null from this listener.
            completion(listener.element, spot, null)
        } else {
            completion(null, null, null)
        }
    }
}
