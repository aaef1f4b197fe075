/*
 * Collects the accountID of every document in a members query snapshot into a shared Ref list. It
 * then passes that list and the held listener registration to completion on every event.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import kotlin.jvm.internal.Ref

class MembersListener(private val members: Ref.ObjectRef<ArrayList<String>>, private val completion: (ArrayList<String>, ListenerRegistration?) -> Unit, private val listener: Ref.ObjectRef<ListenerRegistration?>) :
    EventListener<QuerySnapshot> {

    override fun onEvent(memberSnapshot: QuerySnapshot?, recipientError: FirebaseFirestoreException?) {
        // A new list each event keeps removed members from lingering between snapshots.
        members.element = ArrayList()
        if (memberSnapshot != null && !memberSnapshot.isEmpty) {
            for (snapshot in memberSnapshot.documents) {
                // A missing accountID is added as an empty string rather than skipped.
                val member = snapshot["accountID"] as? String ?: ""
                members.element.add(member)
            }
            completion(members.element, listener.element)
        } else {
            completion(members.element, listener.element)
        }
    }

}
