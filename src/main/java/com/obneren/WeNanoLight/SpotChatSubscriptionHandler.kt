/*
 * Turns a spot's subscription result into popup content. Charity spots start a further charity
 * fetch, which CharityPopupBinder handles. Other spots get their title and a View Spot button
 * straight away.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.TextView
import com.obneren.WeNanoLight.Models.SpotAnnotation
import com.obneren.WeNanoLight.Models.SpotChat
import com.obneren.WeNanoLight.Models.SpotChatSubscription

class SpotChatSubscriptionHandler(val annotationHandler: SpotAnnotationHandler, val spotAnnotation: SpotAnnotation) : (SpotChatSubscription?) -> Unit
{
    override fun invoke(subscription: SpotChatSubscription?)
    {
        // Muted is true only when the subscription is non-null and its muted value is true, so a
        // null subscription gives false. The chat is built before the branch because both branches
        // need it.
        val chat = SpotChat(annotationHandler.spot,null,0.0,subscription?.muted == true)
        if (annotationHandler.spot.isCharity)
        {
            // The charity ID is read from the annotation's spot, not from annotationHandler.spot.
            annotationHandler.binder.dashboardActivity.fb.getCharity(spotAnnotation.spot.charityID,CharityPopupBinder(this, chat, subscription))
        }
        else
        {
            (annotationHandler.binder.view.findViewById<View>(R.id.activitypopup_ref) as TextView).setText(annotationHandler.spot.title)
            (annotationHandler.binder.view.findViewById<View>(R.id.activitypopup_context_btn) as TextView).setText("View Spot")
            (annotationHandler.binder.view.findViewById<View>(R.id.activitypopup_context_btn) as TextView).setOnClickListener(SpotOpenClickListener(this, chat, subscription))
        }
    }
}
