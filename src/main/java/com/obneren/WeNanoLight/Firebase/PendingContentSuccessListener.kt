/*
 * Gathers pending media for review. For each document in the query result, `helper.getMediaDoc` is
 * called asynchronously, and non-null results are appended to the shared list in `pendingContent`.
 * A local counter tracks how many lookups have finished. When that counter reaches the document
 * count, the collected list is delivered.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.SpotMedia
import kotlin.jvm.internal.Ref

internal class PendingContentSuccessListener<TResult>(
    private val helper: FirebaseHelper,
    private val pendingContent: Ref.ObjectRef<Any?>,
    private val completion: (ArrayList<SpotMedia>?) -> Unit
) : OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(querySnapshot: QuerySnapshot?) {
        if (querySnapshot == null || querySnapshot.isEmpty) {
            // Unlike the other query listeners, an empty or null result is reported as `null`
            // rather than as an empty list.
            completion(null)
        } else {
            val documents = querySnapshot.documents
            val iterator = documents.iterator()
            // The counter is captured by every lookup callback and also counts lookups that return
            // null media. This means a failed lookup still moves the count toward completion.
            var resolved = 0
            while (iterator.hasNext()) {
                val element = iterator.next()

                helper.getMediaDoc(element) { media ->
                    resolved++
                    if (media != null) {
                        (pendingContent.element as ArrayList<SpotMedia>).add(media)
                    }
                    // Checked in each callback since lookups finish in any order; completion fires
                    // when the number of finished lookups reaches the document count.
                    if (resolved
                        == querySnapshot.documents.size
                    ) {
                        completion(pendingContent.element as ArrayList<SpotMedia>)
                    }
                }
            }
        }
    }
}
