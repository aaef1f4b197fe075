/*
 * Counts every media result, keeps only the non-null ones, and completes with the list once the
 * count reaches the snapshot's document count.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.SpotMedia
import kotlin.jvm.internal.Ref

class SpotMediaCallback(val outer: SpotMediaEventListener, val i: Ref.IntRef, val spotMedias: ArrayList<SpotMedia>, val documents: QuerySnapshot) : (SpotMedia?) -> Unit {
    override fun invoke(media: SpotMedia?) {
        // Counting before the null check means a null result still helps finish the batch.
        i.element++
        if (media != null) {
            spotMedias.add(media)
        }
        if (i.element == documents.documents.size) {
            outer.completion(outer.listener.element, spotMedias)
        }
    }
}
