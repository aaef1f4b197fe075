/*
 * Opens the business detail screen for this listener's business when clicked, passing the business
 * and its distance from the current location, then closes the dashboard popup.
 */
package com.obneren.WeNanoLight

import android.content.Intent
import android.view.View
import com.google.android.libraries.maps.model.LatLng

class BusinessClickListener(
    private val handler: BusinessPopupHandler,
    val business:Business
):View.OnClickListener{

    override fun onClick(v: View?) {
        // If no distance can be computed, 10000.0 is passed instead.
        val distance = LocationHelper(handler.dashboardActivity).distanceCurToSpot(LatLng(business.latitude,business.longitude)) ?: 10000.0
        val intent = Intent(handler.dashboardActivity, BusinessActivity::class.java)
        intent.putExtra("business",business)
        intent.putExtra("distance",distance)
        handler.popupWindow.dismiss()
        handler.dashboardActivity.startActivity(intent)
    }
}
