/*
 * Looks for a recent upload. It reports false with no media when the query returns nothing.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.SpotMedia

class RecentUploadListener(private val helper: FirebaseHelper, val completion: (Boolean, SpotMedia?) -> Unit): OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(documents: QuerySnapshot?) {
        if (documents != null && !documents.isEmpty) {
            // Only the first document is used, and completion is deferred to the media callback.
            helper.getMediaDoc(documents.documents[0], RecentUploadMediaCallback(this))
        } else {
            completion(false, null)
        }
    }

}
