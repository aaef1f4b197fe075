/*
 * Watches a connection document and reports whether it is marked mutual. The held listener
 * registration is passed along with the answer on every event.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import kotlin.jvm.internal.Ref

class MutualContactListener(private val completion: (Boolean, ListenerRegistration?) -> Unit, private val listener: Ref.ObjectRef<ListenerRegistration?>) : EventListener<DocumentSnapshot> {

    override fun onEvent(connection: DocumentSnapshot?, error: FirebaseFirestoreException?) {
        if (connection != null && connection.exists()) {
            // A missing or non-boolean mutual field counts as not mutual.
            val isMutual = connection["mutual"] as? Boolean ?: false
            completion(isMutual, listener.element)
        } else {
            // Still hand back the listener so it can report a later change to mutual
            completion(false, listener.element)
        }
    }

}
