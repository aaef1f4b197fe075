package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow

/**
 * Closes the given popup window on any click.
 */
class PopupDismissClickListener(val popupWindow: PopupWindow): View.OnClickListener {

    override fun onClick(v: View?) {
        popupWindow.dismiss()
    }
}
