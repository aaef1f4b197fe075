/*
 * Decides whether a user is banned and reports the answer through the completion callback. The
 * fetched ban document is checked first. If it does not exist, the spotAccountRef query is run as
 * a second check. The answer is true if either check finds a match.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

class BanCheckListener(private val completion: (Boolean) -> Unit, private val spotAccountRef: Query): OnSuccessListener<DocumentSnapshot> {

    override fun onSuccess(bannedRef: DocumentSnapshot?) {
        if (bannedRef != null && bannedRef.exists()) {
            // This user is banned!!
            completion(true)
        } else {
            // No ban document found here, so still check whether the account query has a match
            spotAccountRef.get().addOnSuccessListener(object : OnSuccessListener<QuerySnapshot> {
                override fun onSuccess(accountSnapshot: QuerySnapshot?) {
                    // A null or empty account result means neither check matched, so the answer is
                    // false.
                    if (accountSnapshot != null && !accountSnapshot.isEmpty) {
                        completion(true)
                    } else {
                        completion(false)
                    }
                }
            })
        }
    }

}
