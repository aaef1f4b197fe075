/*
 * Stores the fetched subscription, which may be null, on the activity, then calls setRightNavBar
 * after the value has changed.
 */
package com.obneren.WeNanoLight

import com.obneren.WeNanoLight.Models.SpotChatSubscription

internal class SubscriptionUpdateHandler (val parent: SubscriptionLookupHandler) : (SpotChatSubscription?) -> Unit {

    override fun invoke(spotChatSubscription: SpotChatSubscription?) {
        parent.activity.spotChatSubscription = spotChatSubscription
        parent.activity.setRightNavBar()
    }
}
