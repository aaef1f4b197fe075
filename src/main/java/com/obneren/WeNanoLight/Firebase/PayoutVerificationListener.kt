/*
 * Reads the isVerified flag from a fetched document and passes it to completion.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot

//************************************************** Helper Listeners (private) ****************************************************
internal class PayoutVerificationListener(private val completion: (Boolean) -> Unit) : OnSuccessListener<DocumentSnapshot> {

    override fun onSuccess(documentSnapshot: DocumentSnapshot?) {

        if (documentSnapshot != null && documentSnapshot.exists()) {
            // A missing field, or one that isn't a Boolean, counts as unverified, the same as a
            // missing document or a null snapshot.
            val verified = documentSnapshot.get("isVerified") as? Boolean ?: false
            completion(verified)
        } else {

            completion(false)
        }


    }
}
