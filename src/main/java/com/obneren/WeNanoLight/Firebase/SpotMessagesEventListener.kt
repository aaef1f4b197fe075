/*
 * Converts each query snapshot into SpotMessage objects and delivers them to completion with the
 * registration held in listener. Each event gets its own list and counter, which it shares with
 * the SpotMessageSnapshotCallback made for each document. The counter, not the list size, decides
 * when to complete, so skipped documents still count toward the total. The error argument is never
 * read.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.SpotMessage
import kotlin.jvm.internal.Ref

internal class SpotMessagesEventListener(
        val helper: FirebaseHelper,
        val completion: (ListenerRegistration?, ArrayList<SpotMessage>) -> Unit,
        val listener: Ref.ObjectRef<*>
) : EventListener<QuerySnapshot> {

    override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
        val spotMessages = ArrayList<SpotMessage>()
        // iterate counts every document handled, whether delivered or skipped. Starting at 0 means
        // that reaching documents.size marks the last one.
        val iterate = Ref.IntRef()
        iterate.element = 0

        // A null snapshot (the error case) completes with an empty list and a null registration,
        // an empty one with an empty list and the registration.
        if (snapshot == null) {
            this.completion.invoke(null, spotMessages)
        } else if (!snapshot.isEmpty) {
            for (messageDoc in snapshot.documents) {
                val spotMessageData = this.helper.getSpotMessageData(messageDoc)
                // Unsent local writes are counted but not delivered
                if (spotMessageData.timeSent == 0.0 && messageDoc.metadata.hasPendingWrites()) {
                    ++iterate.element
                    // The skip path checks for completion too, because a skipped last document
                    // leaves no callback to fire it. For example, if both of 2 documents are
                    // pending writes, the second skip completes with an empty list.
                    if (iterate.element == snapshot.documents.size) {
                        this.completion.invoke(this.listener.element as ListenerRegistration?, spotMessages)
                    }
                } else {
                    this.helper.getImageToSpotMessage(spotMessageData, SpotMessageSnapshotCallback(this, spotMessages, iterate, snapshot))
                }
            }
        } else {
            this.completion.invoke(this.listener.element as ListenerRegistration?, spotMessages)
        }

    }
}
