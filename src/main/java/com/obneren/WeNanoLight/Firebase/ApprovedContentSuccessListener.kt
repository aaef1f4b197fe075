/*
 * Starts one media lookup per document of an approved-content query result, each with a callback
 * that shares this listener's list and completion; a null or empty result completes at once with
 * null.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.SpotMedia

import kotlin.jvm.internal.Ref

class ApprovedContentSuccessListener(val helper: FirebaseHelper, val pendingContent: Ref.ObjectRef<ArrayList<SpotMedia>>,
                                     val completion: (ArrayList<SpotMedia>?)->Unit): OnSuccessListener<QuerySnapshot>  {
    override fun onSuccess(documents: QuerySnapshot?) {
        if (documents != null && !documents.isEmpty) {
            for (doc in documents!!.documents) {
                helper.getMediaDoc(doc, ApprovedContentCallback(this, documents))
            }
        } else {
            completion(null)
        }
    }
}
