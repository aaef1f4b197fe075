/*
 * Scans a business query result for a business whose ID ends with the suffix in last, and reports
 * either the business or an error text to the completion.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Business

class BusinessByIdTruncatedSuccessListener(val last: String, val completion: (Business?, String?)->Unit): OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(documents: QuerySnapshot?) {
        if (documents != null && !documents.isEmpty) {
            // Returns the first business whose ID ends with the given suffix
            for (businessDoc in documents!!.documents) {
                val fetchedBusiness = FirebaseHelper.getBusinessFromDB(businessDoc)
                if (fetchedBusiness.ID.endsWith(last)) {
                    completion(fetchedBusiness, null)
                    return
                }
            }
            // Reached when documents exist but none has a matching ID suffix, which gets a
            // different message than an empty result.
            completion(null, "business not found")
        } else {
            completion(null, "no documents")
        }
    }
}
