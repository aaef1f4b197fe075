/*
 * Reads heat data from a user's document and passes it to completion. It passes null when the
 * document is absent.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.obneren.WeNanoLight.Models.Heat

class UserHeatSuccessListener(val completion: (Heat?) -> Unit): OnSuccessListener<DocumentSnapshot> {
    override fun onSuccess(userSnapshot: DocumentSnapshot?) {
        if (userSnapshot != null && userSnapshot.exists()) {
            // The static helper builds the Heat object from the snapshot fields.
            val heatInfo = FirebaseHelper.getHeatData(userSnapshot)
            completion(heatInfo)
        } else {
            // No heat rating is stored for this user
            completion(null)
        }
    }
}
