package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.SpotMedia

class ApprovedContentCallback(val listener: ApprovedContentSuccessListener, val documents: QuerySnapshot): (SpotMedia?)->Unit {
    override fun invoke(media: SpotMedia?) {
        if (media != null) {
            listener.pendingContent.element.add(media)
        }
        // Completes when the list size matches the document count; a null media item is not added.
        if (listener.pendingContent.element.size == documents.documents.size) {
            listener.completion(listener.pendingContent.element)
        }
    }
}
