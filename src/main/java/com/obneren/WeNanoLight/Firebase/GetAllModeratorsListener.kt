/*
 * Starts one helper.getPersonFromDB lookup per document of a moderators query, keyed by accountID
 * with an empty-string fallback. GetAllModeratorsCallback gathers the results through the shared
 * counter i and the moderators list.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Person
import kotlin.jvm.internal.Ref

class GetAllModeratorsListener(val helper: FirebaseHelper, val i: Ref.IntRef, val moderators: ArrayList<Person>, val completion: (ArrayList<Person>) -> Unit): OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot?) {
        // With nothing to look up, the list is reported directly.
        if(snapshot == null || snapshot.isEmpty){
            completion(moderators)
        }
        else{

            // Here i is the document, shadowing the counter field of the same name.
            for(i in snapshot.documents) {
                var accountID = (i.get("accountID") as? String) ?: ""
                helper.getPersonFromDB(accountID, GetAllModeratorsCallback(this, snapshot!!))

            }
        }
    }

}
