/*
 * Tells completion whether a query returned any documents: true for a non-null, non-empty result
 * and false for an empty or null one.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot

private class VerificationRequestListener(private val completion: (Boolean) -> Unit): OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(p0: QuerySnapshot?) {
        if (p0 != null && !p0.isEmpty) {
            completion(true)
        } else {
            completion(false)
        }
    }
}
