/*
 * Adds messages to one list shared by all callbacks of a snapshot. A message that includes a
 * transaction first fetches its receive image. When the list size equals the snapshot's document
 * count, the listener's completion gets the registration and the list.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.SpotMessage

class PrivateChatMessageCallback(val outer: PrivateChatsEventListener, val privateMessages: ArrayList<SpotMessage>, val documents: QuerySnapshot) : (SpotMessage) -> Unit {
    override fun invoke(spotMessageWithImage: SpotMessage) {
        if (spotMessageWithImage.includesTransation) {
            // get the second image(s) for the message
            outer.helper.getReceiveImageToSpotMessage(spotMessageWithImage) { spotMessageWithReceiveImage ->
                privateMessages.add(spotMessageWithReceiveImage)
                // The add happens inside the nested callback, so the list follows arrival order,
                // not document order.
                if (privateMessages.size == documents.documents.size) {
                    // call completion once all messages have their images
                    outer.completion(outer.listener.element, privateMessages)
                }
            }
        } else {
            privateMessages.add(spotMessageWithImage)
            if (privateMessages.size == documents.documents.size) {
                outer.completion(outer.listener.element, privateMessages)
            }
        }
    }
}
