/*
 * Given a query of contact entries, fetches each listed account's document from peopleRef and
 * reports the gathered contacts through completion once every fetch has either succeeded or
 * failed. Successful fetches are added by GetAllContactsDocumentListener, and failed ones only
 * count down. Both paths decrement the same IntRef, so whichever finishes last (for example the
 * second of two) sees zero and calls completion.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Person
import kotlin.jvm.internal.Ref

class GetAllContactsListener(val helper: FirebaseHelper, val completion: (java.util.ArrayList<Person>) -> Unit, val contacts: ArrayList<Person>, val peopleRef: CollectionReference): OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot?) {
        // An empty result reports at once because no fetch would start to count down.
        if (snapshot != null && snapshot.isEmpty) {
            completion(contacts)
        }
        else {
           // shared counter; the last finished lookup reports the contacts
           var remainingContacts = Ref.IntRef()
           remainingContacts.element = snapshot!!.documents.size

                for (i in snapshot.documents) {
                    // The account field is read as a String, with an empty-string fallback.
                    var account = (i.get("account") as? String) ?: ""
                    peopleRef.document(account).get().addOnSuccessListener(GetAllContactsDocumentListener(this, remainingContacts))
                        .addOnFailureListener {
                            // A failed fetch adds no contact but still decrements, or the count
                            // would stay above zero and completion would not run.
                            remainingContacts.element -= 1
                            if (remainingContacts.element == 0) {
                                completion(contacts)
                            }
                        }




                }
            }
        }

    }
