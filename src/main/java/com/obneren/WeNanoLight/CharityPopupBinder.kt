/*
 * Shows a charity in the spot popup once its lookup returns, and makes the context button open the
 * charity screen. It reaches the popup view, window and activity through
 * subHandler.annotationHandler.binder. That chain exists only once a SpotChatSubscriptionHandler
 * has been built from a SpotAnnotationHandler whose binder is a SpotPopupBinder.
 */
package com.obneren.WeNanoLight

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.obneren.WeNanoLight.Models.Charity
import com.obneren.WeNanoLight.Models.SpotChat
import com.obneren.WeNanoLight.Models.SpotChatSubscription

class CharityPopupBinder(val subHandler: SpotChatSubscriptionHandler, val chat: SpotChat, val subscription: SpotChatSubscription?) : (Charity?) -> Unit
{
    override fun invoke(charity: Charity?)
    {
        // A null charity leaves the popup exactly as it was, with no title or button set.
        if (charity!=null)
        {
            (subHandler.annotationHandler.binder.view.findViewById<View>(R.id.activitypopup_ref) as TextView).setText(charity.title)
            (subHandler.annotationHandler.binder.view.findViewById<View>(R.id.activitypopup_context_btn) as TextView).setText("View Charity")
            (subHandler.annotationHandler.binder.view.findViewById<View>(R.id.activitypopup_context_btn) as TextView).setOnClickListener( object : View.OnClickListener
            {
                override fun onClick(view: View)
                {
                    // A click closes the popup first. It then passes the annotation, chat, charity
                    // and subscription to CharityhubActivity as extras under fixed string keys,
                    // which the receiving screen must read by the same names.
                    subHandler.annotationHandler.binder.popupWindow.dismiss()
                    val detailIntent = Intent(subHandler.annotationHandler.binder.dashboardActivity, CharityhubActivity::class.java)
                    detailIntent.putExtra("spotAnnotation",subHandler.spotAnnotation)
                    detailIntent.putExtra("spotChat",chat)
                    detailIntent.putExtra("charity",charity)
                    // The subscription may be null and is passed on as it was received.
                    detailIntent.putExtra("spotChatSubscription",subscription)
                    subHandler.annotationHandler.binder.dashboardActivity.startActivity(detailIntent)
                }
            })
        }
    }
}
