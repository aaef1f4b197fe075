package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow

/**
 * Closes the given popup on any click. The clicked view is ignored.
 */
class DismissClickListener(private val popupWindow: PopupWindow) : View.OnClickListener {
    override fun onClick(v: View?) {
        popupWindow.dismiss()
    }
}
