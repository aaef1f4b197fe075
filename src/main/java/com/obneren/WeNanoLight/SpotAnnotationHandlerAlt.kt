/*
 * Receives a spot's annotation, then calls fb.getSubscribedSpot on the SpotPopupHandler's activity
 * for spot.spotAccount. It passes itself and the annotation on to a
 * SpotChatSubscriptionHandlerAlt.
 */
package com.obneren.WeNanoLight

import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotAnnotation

class SpotAnnotationHandlerAlt(val binder: SpotPopupHandler, val spot: Spot) : (SpotAnnotation) -> Unit
{
    override fun invoke(spotAnnotation: SpotAnnotation)
    {
        binder.dashboardActivity.fb.getSubscribedSpot(spot.spotAccount,SpotChatSubscriptionHandlerAlt(this, spotAnnotation))
    }
}
