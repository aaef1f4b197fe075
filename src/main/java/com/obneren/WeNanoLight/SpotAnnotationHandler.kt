/*
 * Receives a spot's annotation, then calls fb.getSubscribedSpot for spot.spotAccount. It hands
 * itself and the annotation to a SpotChatSubscriptionHandler for the next step.
 */
package com.obneren.WeNanoLight

import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotAnnotation

class SpotAnnotationHandler(val binder: SpotPopupBinder, val spot: Spot) : (SpotAnnotation) -> Unit
{
    override fun invoke(spotAnnotation: SpotAnnotation)
    {
        binder.dashboardActivity.fb.getSubscribedSpot(spot.spotAccount,SpotChatSubscriptionHandler(this, spotAnnotation))
    }
}
