/*
 * Handles one contact's person-document fetch for GetAllContactsListener: an existing document is
 * converted with helper.getPersonDoc and added to the shared contacts list, then the shared
 * remaining count drops.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.obneren.WeNanoLight.Models.Person
import kotlin.jvm.internal.Ref

class GetAllContactsDocumentListener(val listener: GetAllContactsListener, val remainingContacts: Ref.IntRef):
    OnSuccessListener<DocumentSnapshot> {

    override fun onSuccess(snapshot: DocumentSnapshot?) {
        if (snapshot != null) {
            if (snapshot.exists()) {
                var userData = listener.helper.getPersonDoc(snapshot)
                listener.contacts.add(userData)
            }
        }
        // The count drops even for a null or missing document, so that contact is left out while
        // the report still fires at zero; with three fetches, the third to finish reports.
        remainingContacts.element--

        if (remainingContacts.element == 0) {
            listener.completion(listener.contacts)
        }
    }
}
