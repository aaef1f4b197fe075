/*
 * Turns each snapshot of one Firestore document into a Spot with FirebaseHelper.getSpotInfoFromDB
 * and passes it to the completion along with the current registration.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.obneren.WeNanoLight.Models.Spot
import kotlin.jvm.internal.Ref

/**
 * Receives Spot of ISS
 */
class IssEventListener(val completion: ((Spot?, ListenerRegistration?) -> Unit),
                       val listener: Ref.ObjectRef<ListenerRegistration?>) : EventListener<DocumentSnapshot> {
    override fun onEvent(snapshot: DocumentSnapshot?, error: FirebaseFirestoreException?) {
        // A null snapshot, which Firestore sends on a listen error, or a document that does not
        // exist, reports a null Spot but still passes the registration.
        if (snapshot != null && snapshot.exists()) {
            val issSpot = FirebaseHelper.getSpotInfoFromDB(snapshot)
            completion(issSpot, listener.element)
        } else {
            completion(null, listener.element)
        }
    }
}
