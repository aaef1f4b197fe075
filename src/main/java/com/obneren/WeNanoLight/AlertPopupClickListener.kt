/*
 * On click, closes the popup and asks the server to check a payout request for the current spot.
 * AlertPopupRequestHandler receives the result.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow

class AlertPopupClickListener (
    val activity: SpothubActivity,
    private val popupWindow: PopupWindow
) : View.OnClickListener{

    override fun onClick(view: View) {
        popupWindow.dismiss()

        activity.serverRequest.checkPayoutRequest(activity.spotAnnotation.spot, AlertPopupRequestHandler(this))

    }

}
