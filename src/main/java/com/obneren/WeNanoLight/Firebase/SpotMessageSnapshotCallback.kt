/*
 * Adds one loaded message to a list shared by all callbacks of one snapshot event and raises a
 * shared counter. When the counter reaches the snapshot's document count, it passes the list and
 * the registration to the outer completion. It counts with iterate rather than list size because
 * SpotMessagesEventListener also raises iterate for documents it skips. A message flagged
 * includesTransation first goes through getReceiveImageToSpotMessage.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.SpotMessage
import kotlin.jvm.internal.Ref

internal class SpotMessageSnapshotCallback(
        val outer: SpotMessagesEventListener,
        val spotMessages: ArrayList<SpotMessage>,
        val iterate: Ref.IntRef,
        val documents: QuerySnapshot
) : Function1<SpotMessage, Unit> {

    override fun invoke(spotMessageWithImage: SpotMessage) {
        if (spotMessageWithImage.includesTransation) {
            this.outer.helper.getReceiveImageToSpotMessage(spotMessageWithImage, object : Function1<SpotMessage, Unit> {
                override fun invoke(spotMessageWithReceiveImage: SpotMessage) {
                    this@SpotMessageSnapshotCallback.spotMessages.add(spotMessageWithReceiveImage)
                    // The counter is raised before the comparison. For example, with 4 documents
                    // where one is skipped as a pending write, the third callback brings iterate
                    // to 4 and fires completion.
                    ++this@SpotMessageSnapshotCallback.iterate.element
                    if (this@SpotMessageSnapshotCallback.iterate.element == this@SpotMessageSnapshotCallback.documents.documents.size) {
                        this@SpotMessageSnapshotCallback.outer.completion.invoke(this@SpotMessageSnapshotCallback.outer.listener.element as ListenerRegistration?, this@SpotMessageSnapshotCallback.spotMessages)
                    }

                }
            })
        } else {
            this.spotMessages.add(spotMessageWithImage)
            ++this.iterate.element
            if (this.iterate.element == this.documents.documents.size) {
                this.outer.completion.invoke(this.outer.listener.element as ListenerRegistration?, this.spotMessages)
            }
        }

    }
}
