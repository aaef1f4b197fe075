package com.obneren.WeNanoLight

import com.obneren.WeNanoLight.Models.SpotChatSubscription

/**
 * After a correct PIN, reloads the subscription for the current spot. A wrong PIN does nothing.
 */
class ToggleSubscriptionAuthCallback(val activity: SpothubActivity): (Boolean) -> Unit {

    override fun invoke(pinCorrect: Boolean) {
        if(pinCorrect){
            activity.fb.getSubscribedSpot(activity.spotAnnotation.spot.spotAccount){
                // The cast allows null, which means there is no subscription.
                activity.spotChatSubscription = it as SpotChatSubscription?
                activity.updateSubscribers()
                activity.setRightNavBar()
            }
        }
    }

}
