/*
 * Starts the spot popup chain. A non-null spot is passed with the device ID to
 * SpotHelper.getSpotAnnotation, and its result goes to a SpotAnnotationHandler. A null spot leaves
 * the popup untouched.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow
import com.obneren.WeNanoLight.Helpers.SpotHelper
import com.obneren.WeNanoLight.Models.Spot

class SpotPopupBinder(val dashboardActivity: DashboardActivity, val view : View, val popupWindow: PopupWindow) : (Spot?) -> Unit
{
    override fun invoke(spot: Spot?)
    {
        if (spot !=null)
        {
            SpotHelper.getSpotAnnotation(WeNanoApp.sPrefs.deviceID, spot, true, SpotAnnotationHandler(this, spot))
        }
    }
}
