/*
 * Turns a Firestore query result into a list of private chat entries and hands that list to a
 * callback. The list is held in a shared reference supplied by the caller, so each parsed chat is
 * appended to the caller's own list. The callback gets the list as it stands when the snapshot is
 * null or empty, and otherwise once per document loop, when the list size matches the document
 * count.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.PrivateChat
import kotlin.jvm.internal.Ref

class PrivateChatsSuccessListener(var privateChats: Ref.ObjectRef<ArrayList<PrivateChat>>, var completion: (ArrayList<PrivateChat>) -> Unit): OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot?) {
        if (snapshot == null) {
            completion(privateChats.element)
            return
        }
        if (snapshot.isEmpty) {
            completion(privateChats.element)
            return
        }
        for (doc in snapshot.documents) {
            // Missing or wrongly typed fields fall back to an empty string, 0.0 or false, so a
            // partial document still yields a chat instead of failing.
            var accountID = doc.get("accountID") as? String ?: ""
            var userName = doc.get("userName") as? String ?: ""
            var messageUser = doc.get("messageUser") as? String ?: ""
            var lastMessageTime = doc.get("lastMessageTime") as? Number ?: 0.0
            var lastMessage = doc.get("lastMessage") as? String?: ""
            var muted = doc.get("muted") as? Boolean ?: false
            // The timestamp is read as any Number and widened here, so a stored Long 42 becomes
            // 42.0.
            val privateChat = PrivateChat(accountID, userName, messageUser, lastMessageTime.toDouble(), lastMessage, muted)
            privateChats.element.add(privateChat)
            // Report once every document has been turned into a chat
            if (privateChats.element.size == snapshot.documents.size) {
                completion(privateChats.element)
            }
        }
    }
}
