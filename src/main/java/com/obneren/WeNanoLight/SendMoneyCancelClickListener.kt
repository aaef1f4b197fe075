/*
 * Closes the popup window it was built with whenever its view is clicked.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow

class SendMoneyCancelClickListener(val popupWindow: PopupWindow): View.OnClickListener {
    override fun onClick(view: View?) {
        popupWindow.dismiss()
    }
}
