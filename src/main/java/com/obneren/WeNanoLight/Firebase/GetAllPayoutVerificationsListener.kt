/*
 * For each payout-verification document, reads accountID and the isVerified flag, then fetches the
 * Person through helper.getPersonFromDB. The GetAllPayoutVerificationsCallback it passes keeps
 * only verified people and reports verifiedUsers after the last lookup.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Person
import kotlin.jvm.internal.Ref

class GetAllPayoutVerificationsListener(val helper: FirebaseHelper, val i: Ref.IntRef, val verifiedUsers: ArrayList<Person>, val completion: (ArrayList<Person>) -> Unit): OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot?) {
        // Null or empty results report at once, since no callback would run.
        if(snapshot == null || snapshot.isEmpty){
            completion(verifiedUsers)
        }
        else{
            for(i in snapshot.documents) {
                var accountID = (i.get("accountID") as? String) ?: ""
                // A missing or non-Boolean isVerified counts as false, so such entries are fetched
                // but never added.
                var isVerified = (i.get("isVerified") as? Boolean ?: false)

                helper.getPersonFromDB(accountID, GetAllPayoutVerificationsCallback(this, isVerified, snapshot!!))

            }
        }
    }

}
