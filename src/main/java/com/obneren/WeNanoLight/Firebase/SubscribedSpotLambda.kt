/*
 * Wraps a fetched spot in a chat subscription together with its account and mute flag.
 */
package com.obneren.WeNanoLight.Firebase

import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotChatSubscription

class SubscribedSpotLambda(var outer: SubscribedSpotSuccessListener, var spotAccount: String, var muted: Boolean): (Spot?) -> Unit {
    override fun invoke(spot: Spot?) {
        // When the spot is null the callback is never called, so the caller gets no answer in that
        // case.
        if (spot != null) {
            var subscription = SpotChatSubscription(spot, spotAccount, muted)
            outer.completion(subscription)
        }
    }
}
