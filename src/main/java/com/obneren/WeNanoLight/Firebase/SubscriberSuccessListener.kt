/*
 * Builds a spotSubscriber from the first document of a subscriber query, or passes null when the
 * query returns no document.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.spotSubscriber

class SubscriberSuccessListener(private val completion: (spotSubscriber?) -> Unit): OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(subscriber: QuerySnapshot?) {
        if (subscriber != null && !subscriber.isEmpty) {
            // Missing or non-string fields become empty strings instead of failing.
            val deviceID = subscriber.documents[0]["deviceID"] as? String ?: ""
            val accountID = subscriber.documents[0]["accountID"] as? String ?: ""
            val fcmToken = subscriber.documents[0]["fcmToken"] as? String ?: ""
            // The final argument is always true for a subscriber found here.
            val spotSubscriber = spotSubscriber(deviceID, accountID, fcmToken, true)
            completion(spotSubscriber)
        } else {
            completion(null)
        }
    }

}
