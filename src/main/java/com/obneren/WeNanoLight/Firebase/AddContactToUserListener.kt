package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot

/**
 * Reads the other party's contact entry for the user. If it exists, both entries are marked
 * mutual; otherwise nothing changes. The counterpart of RemoveContactSuccessListener.
 */
internal class AddContactToUserListener(
        val otherPartyContact: DocumentReference,
        val contacts: CollectionReference,
        val contactAccount: String
) : OnSuccessListener<DocumentSnapshot> {
    override fun onSuccess(snapshot: DocumentSnapshot?) {
        if (snapshot != null && snapshot.exists()) {
            this.otherPartyContact.update(mapOf("mutual" to true))
            this.contacts.document(this.contactAccount).update(mapOf("mutual" to true))
        }
    }
}
