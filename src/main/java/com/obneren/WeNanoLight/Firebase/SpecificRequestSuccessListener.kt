/*
 * Looks up a single request document and resolves it into a request through the helper, reporting
 * null when the document is absent.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.obneren.WeNanoLight.Models.Request

class SpecificRequestSuccessListener(var helper: FirebaseHelper, var completion: (Request?) -> Unit): OnSuccessListener<DocumentSnapshot> {
    override fun onSuccess(snapshot: DocumentSnapshot?) {
        // A null snapshot or one for a document that does not exist both end with null, without
        // touching the helper.
        if (snapshot == null || !(snapshot.exists())) {
            completion(null)
            return
        }
        helper.getRequestFromDoc(snapshot, SpecificRequestLambda(this))
    }
}
