/*
 * Receives the result of a business lookup and fills the dashboard popup with it. A non-null
 * business puts its title in the reference field and turns the context button into a "View
 * Business" link, which opens BusinessActivity with the business and its distance and closes the
 * popup. A null result only blanks the button text.
 */
package com.obneren.WeNanoLight

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.libraries.maps.model.LatLng

class BusinessLookupCallback(
    private val handler: BusinessPopupHandler
):(Business?)->Unit{

    override fun invoke(business:Business?){
        if(business!=null){
            handler.view.findViewById<TextView>(R.id.activitypopup_ref).setText(business.title)
            handler.view.findViewById<TextView>(R.id.activitypopup_context_btn).setText("View Business")
            handler.view.findViewById<TextView>(R.id.activitypopup_context_btn).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The distance is measured when the button is tapped, not when the lookup
                    // returns, so it reflects the location at that moment; without a value it
                    // falls back to 10000.0.
                    val distance = LocationHelper(handler.dashboardActivity).distanceCurToSpot(LatLng(business.latitude,business.longitude)) ?: 10000.0
                    val intent = Intent(handler.dashboardActivity, BusinessActivity::class.java)
                    intent.putExtra("business",business)
                    intent.putExtra("distance",distance)
                    handler.popupWindow.dismiss()
                    handler.dashboardActivity.startActivity(intent)
                }

            })
        }else{
            // Only the text is cleared here; the button's existing click listener is left as it
            // is.
            handler.view.findViewById<TextView>(R.id.activitypopup_context_btn).setText("")
        }
    }
}
