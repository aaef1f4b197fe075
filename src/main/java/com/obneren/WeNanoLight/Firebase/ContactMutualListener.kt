/*
 * Finishes the check started by ContactMutualLambda, passing true to its completion only when the
 * looked-up document exists.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot

internal class ContactMutualListener(private val listener: ContactMutualLambda): OnSuccessListener<DocumentSnapshot> {

    override fun onSuccess(documentSnapshot: DocumentSnapshot?) {
        if (documentSnapshot != null && documentSnapshot.exists()) {
            listener.completion(true)

        } else {
            listener.completion(false)
        }
    }

}
