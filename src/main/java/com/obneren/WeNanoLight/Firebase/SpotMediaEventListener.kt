/*
 * Starts one media lookup for each document in a snapshot. Its SpotMediaCallbacks share a new list
 * and counter, and they complete once every lookup has returned.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.SpotMedia
import kotlin.jvm.internal.Ref

class SpotMediaEventListener(val helper: FirebaseHelper, val completion: (ListenerRegistration?, ArrayList<SpotMedia>) -> Unit, val listener: Ref.ObjectRef<ListenerRegistration?>) : EventListener<QuerySnapshot> {
    override fun onEvent(snapshot: QuerySnapshot?, error: FirebaseFirestoreException?) {
        val spotMedias = ArrayList<SpotMedia>()
        val i = Ref.IntRef()
        i.element = 0
        if (snapshot != null && !snapshot.isEmpty) {
            for (document in snapshot.documents) {

                val callback = SpotMediaCallback(this, i, spotMedias, snapshot)
                helper.getMediaDoc(document, callback)
            }
        } else {
            // A null or empty snapshot completes at once with an empty list and the current
            // registration, because no callback would run.
            completion(listener.element, spotMedias)
        }
    }
}
