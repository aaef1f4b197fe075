/*
 * Expands a subscriptions query into SpotChatSubscription objects. For each document it starts one
 * spot fetch. All collectors share this listener's list, so results arrive in callback order
 * rather than document order.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.SpotChatSubscription
import kotlin.jvm.internal.Ref

class SubscribedSpotsListener(private val helper: FirebaseHelper, val allSubscriptions: Ref.ObjectRef<ArrayList<SpotChatSubscription>>, val completion: (ArrayList<SpotChatSubscription>) -> Unit): OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(documents: QuerySnapshot?) {
        if (documents != null && !documents.isEmpty) {
            for (snapshot in documents.documents) {
                val spotAccount = snapshot["spotAccount"] as? String ?: ""
                // A missing muted flag defaults to unmuted.
                val muted = snapshot["muted"] as? Boolean ?: false
                helper.getSpot(spotAccount, SubscribedSpotCollector(this, spotAccount, muted, documents))
            }
        } else {
            // No documents means completion gets the list as it stands, without any spot fetch.
            completion(allSubscriptions.element)
        }
    }

}
