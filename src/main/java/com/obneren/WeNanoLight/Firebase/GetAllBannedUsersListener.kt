/*
 * For every document of a banned-users query, reads accountID and asks helper.getPersonFromDB for
 * that Person. Each lookup gets a GetAllBannedUsersCallback, which shares the counter i and the
 * bannedUsers list through this listener and calls completion after the last lookup.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Person
import kotlin.jvm.internal.Ref

class GetAllBannedUsersListener(val helper: FirebaseHelper, val i: Ref.IntRef, val bannedUsers: ArrayList<Person>, val completion: (ArrayList<Person>) -> Unit): OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot?) {
        // Null or empty results must report here, since no callback would start to do it.
        if(snapshot == null || snapshot.isEmpty){
            completion(bannedUsers)
        }
        else{
            for(i in snapshot.documents) {
                var deviceID = i.get("deviceID") as? String
                // A missing or non-String accountID falls back to an empty string.
                var accountID = (i.get("accountID") as? String) ?: ""

                helper.getPersonFromDB(accountID, GetAllBannedUsersCallback(this, snapshot!!))

            }
        }
    }

}
