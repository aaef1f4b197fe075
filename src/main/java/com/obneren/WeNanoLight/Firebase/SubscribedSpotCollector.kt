/*
 * Receives one fetched spot per subscription document. It adds the spot to the listener's shared
 * list and fires completion once the list holds as many entries as there are documents.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotChatSubscription

class SubscribedSpotCollector(val listener: SubscribedSpotsListener, val spotAccount: String, val muted: Boolean, val documents: QuerySnapshot) : (Spot?) -> Unit {

    override fun invoke(spot: Spot?) {
        if (spot != null) {
            listener.allSubscriptions.element.add(SpotChatSubscription(spot, spotAccount, muted))
            // With 4 subscription documents, only the fourth added spot makes the sizes match.
            if (listener.allSubscriptions.element.size == documents.size()) {
                listener.completion(listener.allSubscriptions.element)
            }
        }
    }

}
