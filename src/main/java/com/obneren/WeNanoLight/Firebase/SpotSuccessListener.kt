/*
 * Builds a spot from a fetched document using the shared helper and passes it to the callback.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.obneren.WeNanoLight.Models.Spot

class SpotSuccessListener(val completion: (Spot) -> Unit): OnSuccessListener<DocumentSnapshot> {
    override fun onSuccess(snapshot: DocumentSnapshot) {
        // No existence check is made here, so the callback always receives a spot.
        var spot = FirebaseHelper.getSpotInfoFromDB(snapshot)
        completion(spot)
    }
}
