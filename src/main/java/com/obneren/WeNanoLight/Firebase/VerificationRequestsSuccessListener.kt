/*
 * Issues one Person lookup per verification-request document, keyed by its accountID field, and
 * lets VerificationRequestCallback collect the results into the shared requests list.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Person

import kotlin.jvm.internal.Ref

class VerificationRequestsSuccessListener(val helper: FirebaseHelper, val i: Ref.IntRef, val requests: Ref.ObjectRef<ArrayList<Person>>,
                                          val completion: (ArrayList<Person>)->Unit): OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(documents: QuerySnapshot?) {
        if (documents != null && !documents.isEmpty) {
            for (doc: DocumentSnapshot in documents.documents) {
                // A missing or non-string accountID becomes an empty ID instead of skipping the
                // document, so the document still gets a lookup.
                val accountID = doc.get("accountID") as? String ?: ""
                helper.getPersonFromDB(accountID, VerificationRequestCallback(this, documents))
            }
        } else {
            // A null or empty result completes immediately with the list as given.
            completion(requests.element)
        }
    }
}
