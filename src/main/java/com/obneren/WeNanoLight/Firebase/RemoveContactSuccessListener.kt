/*
 * Runs after the contact document is read. If that document exists, its mutual flag is cleared.
 * Whether or not it exists, the user's own reference document is deleted. A null snapshot does
 * nothing. Neither write is awaited.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot

internal class RemoveContactSuccessListener(
        val contactRef: DocumentReference,
        val userRef: DocumentReference
) : OnSuccessListener<DocumentSnapshot> {

    override fun onSuccess(snapshot: DocumentSnapshot?) {
        if (snapshot != null) {
            if (snapshot.exists()) {
                this.contactRef.update(mapOf("mutual" to false))
                this.userRef.delete()
            } else {
                this.userRef.delete()
            }
        }
    }
}
