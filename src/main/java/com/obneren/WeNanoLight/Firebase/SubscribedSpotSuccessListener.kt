/*
 * Reads a spot chat subscription document and, if the user subscribes, fetches the spot and builds
 * the subscription from it.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.obneren.WeNanoLight.Models.SpotChatSubscription

class SubscribedSpotSuccessListener(var helper: FirebaseHelper, var completion: (SpotChatSubscription?) -> Unit): OnSuccessListener<DocumentSnapshot> {
    override fun onSuccess(result: DocumentSnapshot?) {
        if (result != null && result.exists()) {
            // Missing fields default to an empty account and false flags, so a document without
            // "subscribes" counts as not subscribed.
            var spotAccount = result.get("spotAccount") as? String ?: ""
            var muted = result.get("muted") as? Boolean ?: false
            var subscribes = result.get("subscribes") as? Boolean ?: false
            // Only a subscribed entry leads to a spot lookup; every other case reports null at
            // once.
            if (subscribes) {
                helper.getSpot(spotAccount, SubscribedSpotLambda(this, spotAccount, muted))
            } else {
                completion(null)
            }
        } else {
            completion(null)
        }
    }
}
