/*
 * Resolves each document of a request query into a Request through an asynchronous helper lookup.
 * It reports the collected list once every lookup has answered. A null or empty result reports an
 * empty list at once.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Request

internal class IncomingRequestsListener(private val helper: FirebaseHelper,
                                                 private val completion: (ArrayList<Request>) -> Unit) : OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot?) {
        val allRequests = arrayListOf<Request>()

        if (snapshot == null || snapshot.isEmpty) {
            completion(allRequests)
        } else {

            val requestSize = snapshot.size()
            var requestIterate = 0

            for (document in snapshot.documents) {
                helper.getRequestFromDoc(document) { request ->
                    requestIterate += 1
                    request?.let { allRequests.add(it) }
                    // Null results still count toward the total. With 4 documents and one null
                    // lookup, completion fires after the fourth reply with 3 requests.
                    if (requestIterate == requestSize) {
                        completion(allRequests)
                    }
                }
            }

        }
    }
}
