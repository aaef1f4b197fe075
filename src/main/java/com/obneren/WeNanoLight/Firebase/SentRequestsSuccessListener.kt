/*
 * Handles a query for sent requests by resolving each returned document into a request and passing
 * the full list to the callback. Each document gets its own collector, but all collectors share
 * one counter and one list.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Request
import kotlin.jvm.internal.Ref

class SentRequestsSuccessListener(var helper: FirebaseHelper, var completion: (ArrayList<Request>) -> Unit): OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(result: QuerySnapshot?) {
        // Wrapped in a reference so every collector appends to the same list.
        var allRequests =  Ref.ObjectRef<ArrayList<Request>>()
        allRequests.element = ArrayList()
        // Nothing to resolve, so an empty list is reported at once.
        if (result == null || result.isEmpty) {
            completion(allRequests.element)
            return
        }
        // The expected count is fixed before any lookup starts, so the collectors know when the
        // last one has answered.
        var allRequestCount = result.size()
        var requestIterate = Ref.IntRef()
        requestIterate.element = 0
        for (document in result.documents) {
            helper.getRequestFromDoc(document, SentRequestLambda(this, requestIterate, allRequests, allRequestCount))
        }
    }
}
