/*
 * Starts one Person lookup per subscription document, passing each to a SubscriberCallback that
 * fills the shared subscribers list and completes after the last reply.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.User

import kotlin.jvm.internal.Ref

/**
 * The callbacks add one to i per reply and compare it with the document count, so i must start at
 * zero for completion to fire.
 */
class SubscribersSuccessListener(val helper: FirebaseHelper, val i: Ref.IntRef, val user: User, val subscribers: Ref.ObjectRef<ArrayList<Person>>,
                                 val completion: (ArrayList<Person>)->Unit):OnSuccessListener<QuerySnapshot>{
    override fun onSuccess(documents: QuerySnapshot?) {
        if (documents != null && !documents.isEmpty) {

            for (doc: DocumentSnapshot in documents.documents) {
                val accountID = doc.get("accountID") as? String ?: ""
                helper.getPersonFromDB(accountID, SubscriberCallback(this, documents))
            }
        } else {
            // A null or empty result completes with the list unchanged.
            completion(subscribers.element)
        }
    }
}
