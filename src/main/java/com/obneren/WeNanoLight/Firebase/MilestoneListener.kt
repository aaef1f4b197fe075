/*
 * Reports whether a milestone document exists and whether its payedOut field is true. A missing or
 * non-Boolean field counts as false, and a missing document gives false, false.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot

private class MilestoneListener(val completion: (Boolean, Boolean) -> Unit): OnSuccessListener<DocumentSnapshot> {
    override fun onSuccess(p0: DocumentSnapshot?) {

        if (p0 != null && p0.exists()) {
            val paidOut = p0.get("payedOut") as? Boolean ?: false
            completion(true, paidOut)
        } else {
            completion(false, false)
        }
    }
}
