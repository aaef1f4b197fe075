/*
 * Reports through completion whether a fetched document exists: true only for a non-null snapshot
 * with an existing document, and false otherwise.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot

internal class IsContactListener(private val completion: (Boolean) -> Unit): OnSuccessListener<DocumentSnapshot> {

    override fun onSuccess(documentSnapshot: DocumentSnapshot?) {
        if (documentSnapshot != null && documentSnapshot.exists()) {
            completion(true)
        } else {
            completion(false)
        }
    }
}
