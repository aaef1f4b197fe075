/*
 * Reports document existence through completion: true only when the snapshot is non-null and its
 * document exists. A missing document and a null snapshot both give false.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot

internal class SuspendedListener(private val completion: (Boolean) -> Unit): OnSuccessListener<DocumentSnapshot> {
    override fun onSuccess(documentSnapshot: DocumentSnapshot?) {

        documentSnapshot?.let { doc ->
            if (!doc.exists()) {
                completion(false)
            } else {

                completion(true)
            }
        } ?: run {

            completion(false)
        }
    }
}
