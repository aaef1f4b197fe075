/*
 * Puts one loaded message into a list that every callback of the same snapshot event shares. When
 * the list holds as many messages as the snapshot has documents, it calls the outer listener's
 * completion with that list and the registration. A message flagged includesTransation first takes
 * a second step through getReceiveImageToSpotMessage before it is added. Any other message is
 * added at once.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.SpotMessage
import kotlin.jvm.internal.Ref

internal class ModchatMessageCallback(
        val outer: ModchatMessagesEventListener,
        val spotMessages: Ref.ObjectRef<ArrayList<SpotMessage>>,
        val documents: QuerySnapshot
) : Function1<SpotMessage, Unit> {

    override fun invoke(spotMessageWithImage: SpotMessage) {
        if (spotMessageWithImage.includesTransation) {
            this.outer.helper.getReceiveImageToSpotMessage(spotMessageWithImage, object : Function1<SpotMessage, Unit> {
                override fun invoke(spotMessageWithReceiveImage: SpotMessage) {
                    spotMessages.element!!.add(spotMessageWithReceiveImage)
                    // Completion runs only when the list size equals the document count exactly.
                    // For example, with 3 documents the third add fires it.
                    if (spotMessages.element!!.size == documents.documents.size) {
                        outer.completion.invoke(outer.listener.element as ListenerRegistration?, spotMessages.element!!)
                    }

                }
            })
        } else {
            spotMessages.element!!.add(spotMessageWithImage)
            if (this.spotMessages.element!!.size == this.documents.documents.size) {
                this.outer.completion.invoke(this.outer.listener.element as ListenerRegistration?, this.spotMessages.element!!)
            }
        }

    }
}
