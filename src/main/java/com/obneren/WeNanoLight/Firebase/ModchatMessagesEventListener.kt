/*
 * Turns each query snapshot into a list of SpotMessage objects and hands it, with the registration
 * stored in listener, to completion. For a non-empty snapshot, helper parses each document and
 * passes it to getImageToSpotMessage with a ModchatMessageCallback. All those callbacks share one
 * list, so completion fires from whichever callback adds the last message. The error argument is
 * never read.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.SpotMessage
import kotlin.jvm.internal.Ref

internal class ModchatMessagesEventListener(
        val helper: FirebaseHelper,
        val completion: (ListenerRegistration?, ArrayList<SpotMessage>) -> Unit,
        val listener: Ref.ObjectRef<*>
) : EventListener<QuerySnapshot> {

    override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
        // A new list is made for each event, so messages from an earlier snapshot are not carried
        // into this one.
        val spotMessages = Ref.ObjectRef<ArrayList<SpotMessage>>()
        spotMessages.element = ArrayList<SpotMessage>()

        // A null snapshot completes with an empty list and a null registration, an empty one with
        // an empty list and the registration.
        if (snapshot == null) {
            this.completion.invoke(null, spotMessages.element!!)
        } else if (!snapshot.isEmpty) {
            for (messageDoc in snapshot.documents) {
                val spotMessageData = this.helper.getSpotMessageData(messageDoc)
                this.helper.getImageToSpotMessage(spotMessageData, ModchatMessageCallback(this, spotMessages, snapshot))
            }
        } else {
            this.completion.invoke(this.listener.element as ListenerRegistration?, spotMessages.element!!)
        }

    }
}
