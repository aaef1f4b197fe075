package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow

/**
 * Only closes the popup. No other action is taken.
 */
class AlertPopupDismissListener (private val popupWindow: PopupWindow): View.OnClickListener {
    override fun onClick(view: View) {
        popupWindow.dismiss()
    }
}
