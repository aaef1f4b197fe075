package com.obneren.WeNanoLight

import android.content.Intent
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import com.google.android.libraries.maps.model.LatLng
import com.obneren.WeNanoLight.Models.Activity

/**
 * Fills the activity popup for a business. A null business triggers a second lookup by the
 * activity's receiver account.
 */
class BusinessPopupHandler(activity: DashboardActivity, view: View, popupWindow: PopupWindow, activityItem: Activity) : (Business?) -> Unit {
    private var activity: DashboardActivity
    private var view: View
    private var popupWindow: PopupWindow
    private var activityItem: Activity

    init {
        this.activity = activity
        this.view = view
        this.popupWindow = popupWindow
        this.activityItem = activityItem
    }

    override fun invoke(business: Business?) {
        if(business!=null){
            view.findViewById<TextView>(R.id.activitypopup_ref).text=business.title
            view.findViewById<TextView>(R.id.activitypopup_context_btn).text="View Business"
            view.findViewById<TextView>(R.id.activitypopup_context_btn).setOnClickListener(View.OnClickListener {
                // When no current distance is available, 10000.0 is passed, so the business screen
                // always receives a distance.
                var distance = LocationHelper(activity).distanceCurToSpot(LatLng(business.latitude, business.longitude))?:10000.0

                val intent = Intent(activity, BusinessActivity::class.java)
                intent.putExtra("business", business)
                intent.putExtra("distance", distance)
                // The popup is dismissed before the business screen starts, so it doesn't stay
                // open behind it.
                popupWindow.dismiss()
                activity.startActivity(intent)
            })
        }else{
            // Fall back to looking the business up by the receiving account
            activity.fb.getBusinessBySpotAccount(activityItem.receiver, { spotBusiness: Business? ->
                if(spotBusiness!=null){
                    view.findViewById<TextView>(R.id.activitypopup_ref).text=spotBusiness.title
                    view.findViewById<TextView>(R.id.activitypopup_context_btn).text="View Business"
                    view.findViewById<TextView>(R.id.activitypopup_context_btn).setOnClickListener(View.OnClickListener {
                        var distance = LocationHelper(activity).distanceCurToSpot(LatLng(spotBusiness.latitude, spotBusiness.longitude))?:10000.0

                        val intent = Intent(activity, BusinessActivity::class.java)
                        intent.putExtra("business", spotBusiness)
                        intent.putExtra("distance", distance)
                        popupWindow.dismiss()
                        activity.startActivity(intent)
                    })
                }else{
                    // Only the button label changes here. No click listener is attached when
                    // neither lookup finds a business.
                    view.findViewById<TextView>(R.id.activitypopup_context_btn).text="Business Not Found"
                }
            })
        }
    }
}
