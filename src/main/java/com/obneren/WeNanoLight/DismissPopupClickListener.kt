/*
 * Closes the given PopupWindow whenever the view this listener is attached to is clicked.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow

internal class DismissPopupClickListener(private val popupWindow: PopupWindow) : View.OnClickListener {
    override fun onClick(view: View) {
        popupWindow.dismiss()
    }
}
