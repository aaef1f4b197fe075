package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow
import com.obneren.WeNanoLight.Helpers.SpotHelper
import com.obneren.WeNanoLight.Models.Spot

class SpotPopupHandler(
    val dashboardActivity:DashboardActivity,
    val view: View,
    val popupWindow:PopupWindow
): (Spot?)->Unit {

    override fun invoke(spot:Spot?) {
        // A null spot leaves the popup untouched; otherwise SpotAnnotationHandlerAlt receives the
        // annotation result for this device.
        if(spot!=null) {
            SpotHelper.getSpotAnnotation(WeNanoApp.sPrefs.deviceID,spot,true, SpotAnnotationHandlerAlt(this,spot))
        }

    }

}
