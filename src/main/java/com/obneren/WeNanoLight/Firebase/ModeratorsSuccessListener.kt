/*
 * Builds a list of moderator account IDs from a Firestore query result and hands it to
 * `completion`. The list is kept in `moderators.element`, which is cast to `ArrayList<String>`.
 * All work here is synchronous, so completion runs once per result.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.SpotMessage
import kotlin.jvm.internal.Ref

internal class ModeratorsSuccessListener<TResult>(
    private val spotMessage: SpotMessage?,
    private val moderators: Ref.ObjectRef<Any?>,
    private val completion: (ArrayList<String>) -> Unit
) : OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(querySnapshot: QuerySnapshot?) {
        if (querySnapshot == null || querySnapshot.isEmpty) {
            // An empty or null result delivers the list in whatever state the caller gave it.
            completion(moderators.element as ArrayList<String>)
        } else {
            val documents = querySnapshot.documents
            val iterator = documents.iterator()
            while (iterator.hasNext()) {
                val element = iterator.next()
                // When a message is given, its sender is left out of the moderator list.
                val modID = element.get("accountID") as? String ?: ""
                if (spotMessage != null) {
                    if (modID != spotMessage.sender) {
                        (moderators.element as ArrayList<String>).add(modID)
                    }
                } else {
                    (moderators.element as ArrayList<String>).add(modID)
                }
            }
            // Called once, after every document has been checked.
            completion(moderators.element as ArrayList<String>)
        }
    }
}
