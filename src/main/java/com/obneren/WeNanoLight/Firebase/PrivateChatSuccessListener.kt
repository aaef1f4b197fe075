/*
 * Reads a single private-chat document into a `PrivateChat` and passes it to `completion`. A null
 * snapshot or a missing document yields `null`. Absent fields default to "", `0.0` or `false`.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.obneren.WeNanoLight.Models.PrivateChat

internal class PrivateChatSuccessListener(
    private val completion: (PrivateChat?) -> Unit
) : OnSuccessListener<DocumentSnapshot> {

    override fun onSuccess(documentSnapshot: DocumentSnapshot?) {
        if (documentSnapshot != null && documentSnapshot.exists()) {
            val accountID = documentSnapshot.get("accountID") as? String ?: ""
            val userName = documentSnapshot.get("userName") as? String ?: ""
            val messageUser = documentSnapshot.get("messageUser") as? String ?: ""
            val lastMessageTime = documentSnapshot.get("lastMessageTime") as? Number ?: 0.0
            val lastMessage = documentSnapshot.get("lastMessage") as? String ?: ""
            val muted = documentSnapshot.get("muted") as? Boolean ?: false
            val privateChat = PrivateChat(
                accountID,
                userName,
                messageUser,
                lastMessageTime.toDouble(),
                lastMessage,
                muted
            )
            completion(privateChat)
        } else {
            completion(null)
        }
    }
}
