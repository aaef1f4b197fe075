/*
 * Converts the result of a business query by spot account into a Business through
 * FirebaseHelper.getBusinessFromDB, or into null when the query returned nothing.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Business

class BusinessBySpotAccountSuccessListener(val completion: (Business?)->Unit): OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(documents: QuerySnapshot?) {
        if (documents != null && !documents.isEmpty) {
            // Only the first document is read, even if several match.
            val doc: DocumentSnapshot = documents.documents[0]
            val fetchedBusiness = FirebaseHelper.getBusinessFromDB(doc)
            completion(fetchedBusiness)
        } else {
            completion(null)
        }
    }
}
