/*
 * Marks a user as unsubscribed and muted for a spot, then passes the muted value to completion.
 * When the user's subscription document exists, both it and the spot subscriber document are
 * updated. Otherwise only the spot document is updated. The writes are not awaited.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot

internal class UnsubscribeSpothubSuccessListener(
        val userSubRef: DocumentReference,
        val spotSubRef: DocumentReference,
        val completion: (Boolean) -> Unit
) : OnSuccessListener<DocumentSnapshot> {

    override fun onSuccess(snapshot: DocumentSnapshot?) {
        val subscribes = false
        val muted = true
        if (snapshot != null && snapshot.exists()) {
            this.userSubRef.update(mapOf("subscribes" to subscribes, "muted" to muted))
            this.spotSubRef.update(mapOf("subscribes" to subscribes, "muted" to muted))
            // completion receives muted, which is true on both paths.
            this.completion.invoke(muted)
        } else {
            this.spotSubRef.update(mapOf("subscribes" to subscribes, "muted" to muted))
            this.completion.invoke(muted)
        }
    }
}
