/*
 * Keeps a promotion while its timeEnds, in seconds, lies ahead of now. Otherwise it reports the
 * promotion ended and clears it, then completes the listener.
 */
package com.obneren.WeNanoLight.Firebase

import com.obneren.WeNanoLight.Models.Promotion
import com.obneren.WeNanoLight.Models.PromotionUser
import com.obneren.WeNanoLight.Models.ServerRequest
import com.obneren.WeNanoLight.WeNanoApp

internal class ActivePromotionUserCallback(private val listener: ActivePromotionListener, private val promotion: Promotion): (PromotionUser?) -> Unit {

    override fun invoke(p1: PromotionUser?) {
        var currentTime = System.currentTimeMillis() / 1000
        if (p1!=null) {
            // A present promotion user moves the cutoff back an hour, so a promotion that ended 30
            // minutes ago is still kept.
            currentTime -= 3600
        }
        if (promotion.timeEnds > currentTime) {
            listener.business.activePromotion = promotion
        } else {
            ServerRequest(WeNanoApp.instance.applicationContext).promoEnded(promotion)
            listener.business.activePromotion = null
        }
        listener.completion(listener.business)
    }
}
