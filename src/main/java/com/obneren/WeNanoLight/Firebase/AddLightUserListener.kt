package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot

/**
 * Adds the light user document for an account when it does not exist yet; an existing one is
 * left as it is.
 */
internal class AddLightUserListener(
        val userDoc: DocumentReference,
        val account: String,
        val androidID: String
) : OnSuccessListener<DocumentSnapshot> {
    override fun onSuccess(snapshot: DocumentSnapshot?) {
        if (snapshot != null && !snapshot.exists()) {
            this.userDoc.set(mapOf(
                    "account" to this.account,
                    "deviceID" to this.androidID
            ))
        }
    }
}
