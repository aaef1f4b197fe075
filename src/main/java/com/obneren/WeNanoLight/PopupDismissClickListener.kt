/*
 * Click listener whose only effect is to dismiss the given popup window.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow

class PopupDismissClickListener(popupWindow: PopupWindow) : View.OnClickListener {
    private var popupWindow: PopupWindow

    init {
        this.popupWindow = popupWindow
    }

    override fun onClick(view: View?) {
        popupWindow.dismiss()
    }
}
