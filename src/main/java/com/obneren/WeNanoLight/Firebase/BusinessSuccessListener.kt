/*
 * Handles a successful fetch of a single business document by building a Business with
 * FirebaseHelper.getBusinessFromDB and handing it to the completion.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.obneren.WeNanoLight.Business

class BusinessSuccessListener(val completion: (Business?)->Unit): OnSuccessListener<DocumentSnapshot> {
    override fun onSuccess(document: DocumentSnapshot?) {
        completion(FirebaseHelper.getBusinessFromDB(document!!))
    }
}
