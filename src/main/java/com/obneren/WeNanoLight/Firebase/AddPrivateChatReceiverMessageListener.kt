package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.obneren.WeNanoLight.Models.SpotMessage

/**
 * The receiver's side of AddPrivateChatMessageListener: the receiver's chat document is keyed by
 * the sender, so a new one names the sender.
 */
internal class AddPrivateChatReceiverMessageListener(val ref: DocumentReference, val privateMessage: SpotMessage) : OnSuccessListener<DocumentSnapshot> {
    override fun onSuccess(snapshot: DocumentSnapshot?) {
        val lastMessage = mapOf(
                "messageUser" to privateMessage.senderUserName,
                "lastMessageTime" to privateMessage.timeSent,
                "lastMessage" to privateMessage.message
        )
        if (snapshot != null && snapshot.exists()) {
            ref.update(lastMessage)
        } else {
            ref.set(mapOf("accountID" to privateMessage.sender, "userName" to privateMessage.senderUserName, "muted" to false) + lastMessage)
        }
    }
}
