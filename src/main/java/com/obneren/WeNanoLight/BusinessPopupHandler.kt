/*
 * Fills the popup's reference label and context button for an activity whose counterpart may be a
 * business. With no business at hand, it starts a lookup by the sender's account and passes itself
 * to BusinessLookupCallback.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import com.obneren.WeNanoLight.Models.Activity

class BusinessPopupHandler(
    val dashboardActivity: DashboardActivity,
    val view:View,
    val popupWindow:PopupWindow,
    val activity: Activity
):(Business?)->Unit {

    override fun invoke(business:Business?) {
        if(business!=null){
            view.findViewById<TextView>(R.id.activitypopup_ref).setText(business.title)
            view.findViewById<TextView>(R.id.activitypopup_context_btn).setText("View Business")
            view.findViewById<TextView>(R.id.activitypopup_context_btn).setOnClickListener(BusinessClickListener(this,business))
        }else{
            dashboardActivity.fb.getBusinessBySpotAccount(activity.sender,BusinessLookupCallback(this))
        }
    }

}
