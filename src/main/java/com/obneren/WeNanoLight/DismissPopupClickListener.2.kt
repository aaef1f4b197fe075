package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow

/**
 * Closes the given popup when the view it is attached to is clicked.
 */
class DismissPopupClickListener(private val popupWindow: PopupWindow): View.OnClickListener
{
    override fun onClick(v: View) {
        popupWindow.dismiss()
    }
}
