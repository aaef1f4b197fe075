/*
 * Opens the spot hub from the spot popup. A click closes the popup window held by the binder
 * chain. It then starts SpothubActivity with the annotation, the chat built by
 * SpotChatSubscriptionHandler and the subscription.
 */
package com.obneren.WeNanoLight

import android.content.Intent
import android.view.View
import com.obneren.WeNanoLight.Models.SpotChat
import com.obneren.WeNanoLight.Models.SpotChatSubscription

class SpotOpenClickListener(val subHandler: SpotChatSubscriptionHandler, val chat: SpotChat, val subscription: SpotChatSubscription?) : View.OnClickListener
{
    override fun onClick(view: View)
    {
        subHandler.annotationHandler.binder.popupWindow.dismiss()
        val detailIntent = Intent(subHandler.annotationHandler.binder.dashboardActivity, SpothubActivity::class.java)
        detailIntent.putExtra("spotAnnotation",subHandler.spotAnnotation)
        detailIntent.putExtra("spotChat",chat)
        // A null subscription is put into the intent as it is.
        detailIntent.putExtra("spotChatSubscription",subscription)
        subHandler.annotationHandler.binder.dashboardActivity.startActivity(detailIntent)
    }
}
