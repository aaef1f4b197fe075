/*
 * Checks each query snapshot of account documents and reports the accountID of every document
 * whose isVerified field is the Boolean true. Each event builds a new list, so a completion call
 * only sees that snapshot. A null or empty snapshot reports an empty list.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import kotlin.jvm.internal.Ref

/**
 * Set up listener to find out which accounts are verified
 */
class PayoutVerificationEventListener(val completion: ((ArrayList<String>, ListenerRegistration?) -> Unit), val listener: Ref.ObjectRef<ListenerRegistration?>) :
        EventListener<QuerySnapshot> {
    override fun onEvent(snapshot: QuerySnapshot?, error: FirebaseFirestoreException?) {
        //new list, so it doesn't contain old data
        val verifiedAccounts = ArrayList<String>()
        if (snapshot != null && !snapshot.isEmpty) {
            var iterate = 0
            for (document in snapshot.documents) {
                iterate++
                val accountID = document["accountID"]
                        // A missing or non-string accountID is stored as an empty string if the
                        // document is verified.
                        as? String ?: ""
                // A missing or non-Boolean isVerified counts as not verified.
                val isVerified = document["isVerified"] as? Boolean
                if (isVerified != null && isVerified) {
                    verifiedAccounts.add(accountID)
                }
                // This is only true on the last document, so completion runs once per snapshot
                // after every document is checked; for example, with 3 documents it fires when
                // iterate reaches 3.
                if (iterate == snapshot.documents.size) {
                    // call completion once all documents are checked
                    completion(verifiedAccounts, listener.element)
                }
            }
        } else {
            completion(verifiedAccounts, listener.element)
        }
    }
}
