package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.obneren.WeNanoLight.Models.SpotMessage

/**
 * Keeps the sender's chat document (keyed by the receiver) in step with the new message: an
 * existing chat gets the last message, a missing one is created unmuted.
 */
internal class AddPrivateChatMessageListener(val ref: DocumentReference, val privateMessage: SpotMessage) : OnSuccessListener<DocumentSnapshot> {
    override fun onSuccess(snapshot: DocumentSnapshot?) {
        val lastMessage = mapOf(
                "messageUser" to privateMessage.senderUserName,
                "lastMessageTime" to privateMessage.timeSent,
                "lastMessage" to privateMessage.message
        )
        if (snapshot != null && snapshot.exists()) {
            ref.update(lastMessage)
        } else {
            ref.set(mapOf("accountID" to privateMessage.receiverAccount, "userName" to privateMessage.receiverUserName, "muted" to false) + lastMessage)
        }
    }
}
