/*
 * For each document of a membership query, reads accountID with an empty-string fallback and
 * starts helper.getPersonFromDB with a GetAllMembersCallback. That callback reaches i, members and
 * user through this listener and calls completion after the last lookup.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.User
import kotlin.jvm.internal.Ref

class GetAllMembersListener(val helper: FirebaseHelper, val i: Ref.IntRef, val user: User, val members: ArrayList<Person>, val completion: (ArrayList<Person>) -> Unit): OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot?) {
        // Null or empty results report members at once, since no lookup would start.
        if(snapshot == null || snapshot.isEmpty){
            completion(members)
        }
        else{
            // The loop variable i shadows the counter field, so inside the loop i is the document.
            for(i in snapshot.documents){
                var accountID = (i.get("accountID") as? String) ?: ""
                helper.getPersonFromDB(accountID, GetAllMembersCallback(this, snapshot!!))
            }
        }
    }

}
