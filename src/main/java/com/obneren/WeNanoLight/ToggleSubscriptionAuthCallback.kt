/*
 * After a correct PIN, fetches the subscription for the current spot's account and stores it on
 * the activity. It then calls updateSubscribers and setRightNavBar; a wrong PIN does nothing.
 */
package com.obneren.WeNanoLight

import com.obneren.WeNanoLight.Models.SpotChatSubscription

class ToggleSubscriptionAuthCallback(val activity: SpothubActivity): (Boolean) -> Unit {

    override fun invoke(pinCorrect: Boolean) {
        if(pinCorrect){
            activity.fb.getSubscribedSpot(activity.spotAnnotation.spot.spotAccount){
                // A null subscription means there is none.
                activity.spotChatSubscription = it
                activity.updateSubscribers()
                activity.setRightNavBar()
            }
        }
    }

}
