/*
 * Tallies replies to the media lookups started for one banned-content query, in a map shared by
 * all instances, and on the last reply passes the listener's accumulated list to its completion.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.SpotMedia
import java.util.IdentityHashMap

class BannedContentCallback(val listener: BannedContentSuccessListener, val documents: QuerySnapshot): (SpotMedia?)->Unit {
    companion object {
        /**
         * Identity keys keep separate queries apart even if their snapshots compare equal.
         */
        private val responses = IdentityHashMap<QuerySnapshot, Int>()
    }

    override fun invoke(media: SpotMedia?) {
        val count: Int
        synchronized(responses) {
            count = (responses[documents] ?: 0) + 1
            if (count >= documents.documents.size) responses.remove(documents) else responses[documents] = count
        }
        if (media != null) {
            listener.pendingContent.element.add(media)
        }
        // Completes when every document has responded; a null media item is not added.
        if (count == documents.documents.size) {
            listener.completion.invoke(listener.pendingContent.element)
        }
    }
}
