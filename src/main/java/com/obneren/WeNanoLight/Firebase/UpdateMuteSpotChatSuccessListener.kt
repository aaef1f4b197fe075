/*
 * Sets the muted flag to the given value on every document the query returned. A null or empty
 * result writes nothing, and the updates are not awaited.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot

internal class UpdateMuteSpotChatSuccessListener(val muted: Boolean) : OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(snapshot: QuerySnapshot?) {
        if (snapshot != null && !snapshot.isEmpty) {
            for (subscription in snapshot.documents) {
                subscription.reference.update(mapOf("muted" to muted))
            }
        }

    }
}
