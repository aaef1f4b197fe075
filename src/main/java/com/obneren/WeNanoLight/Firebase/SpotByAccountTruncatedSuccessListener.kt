/*
 * Searches a query result for the first spot whose account ends with the given suffix, reporting
 * either that spot or an error text.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Spot

class SpotByAccountTruncatedSuccessListener(val last: String, val completion: (Spot?, String?)->Unit): OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot?) {
        if (snapshot == null || snapshot.isEmpty) {
            // Exactly one of the two callback values is non-null on each path: the spot on
            // success, the error text otherwise.
            completion(null, "no documents")
            return
        }
        for (doc in snapshot.documents) {
            var spot = FirebaseHelper.getSpotInfoFromDB(doc)
            // Documents are checked in query order, and the first match wins; a suffix "123"
            // matches account "abc123".
            if (spot.spotAccount.endsWith(last)) {
                completion(spot, null)
                return
            }
        }
        completion(null, "spot not found")
    }
}
