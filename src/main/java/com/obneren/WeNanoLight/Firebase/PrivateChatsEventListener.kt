/*
 * Reacts to each chat query snapshot by building every message with FirebaseHelper and requesting
 * its image. PrivateChatMessageCallback completes once every message has been collected. A new
 * list for each event keeps one snapshot's messages separate from the next.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.SpotMessage
import kotlin.jvm.internal.Ref

/**
 * Fetch messages of type private chat
 */
class PrivateChatsEventListener(val helper: FirebaseHelper, val completion: ((ListenerRegistration?, ArrayList<SpotMessage>) -> Unit), val listener: Ref.ObjectRef<ListenerRegistration?>) :
        EventListener<QuerySnapshot> {
    override fun onEvent(snapshot: QuerySnapshot?, error: FirebaseFirestoreException?) {
        val privateMessages = ArrayList<SpotMessage>()
        if (snapshot != null) {
            if (snapshot.isEmpty) {
                // An empty snapshot passes listener.element, as the callback path does. Only a
                // null snapshot passes a null registration.
                completion(listener.element, privateMessages)
            } else {

                for (document in snapshot.documents) {
                    val spotMessage = helper.getSpotMessageData(document)

                    // All callbacks share privateMessages and the snapshot, and the snapshot's
                    // document count decides when the list is complete; for example, 4 documents
                    // complete on the fourth add.
                    val callback = PrivateChatMessageCallback(this, privateMessages, snapshot)
                    helper.getImageToSpotMessage(spotMessage, callback)
                }
            }

        } else {
            // A null snapshot, as on a query error, completes at once with no registration and an
            // empty list.
            completion(null, privateMessages)
        }
    }
}
