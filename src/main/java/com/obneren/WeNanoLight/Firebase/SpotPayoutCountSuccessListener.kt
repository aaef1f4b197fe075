/*
 * Reports how many documents a spot payout query returned; an empty result reports 0.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot

class SpotPayoutCountSuccessListener(private var completion: (Int) -> Unit): OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot) {
        // Both branches yield the document count, since an empty list has size 0.
        if (snapshot.documents.isEmpty()) {
            completion(0)
        } else {
            completion(snapshot.documents.size)
        }
    }
}
