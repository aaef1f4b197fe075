/*
 * Handles the pay button of the activity popup when no person was found. It closes the popup and
 * opens PayAccountActivity with the activity's receiver under the receiveAccount key.
 */
package com.obneren.WeNanoLight

import android.content.Intent
import android.view.View

class PayAccountClickListener(val binder: ActivityPopupPersonBinder) : View.OnClickListener {

    override fun onClick(view:View)
    {
        binder.popupWindow.dismiss()
        val detailIntent = Intent(binder.dashboardActivity, PayAccountActivity::class.java)
        detailIntent.putExtra("receiveAccount",binder.activityItem.receiver)
        binder.dashboardActivity.startActivity(detailIntent)
    }
}
