/*
 * When given true, fetches the current spot's chat subscription and passes it to
 * SubscriptionUpdateHandler; false does nothing.
 */
package com.obneren.WeNanoLight

internal class SubscriptionLookupHandler (val activity: CharityhubActivity) : (Boolean) -> Unit {

    override fun invoke(p1: Boolean) {
        if (p1) {
            activity.fb.getSubscribedSpot(activity.spotAnnotation.spot.spotAccount, SubscriptionUpdateHandler(this))
        }
    }
}
