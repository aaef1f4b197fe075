/*
 * Click listener that only dismisses the popup window it was given.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow

class SelectedUserDismissClickListener(private val popupWindow: PopupWindow): View.OnClickListener {
    override fun onClick(v: View) {
        popupWindow.dismiss()
    }

}
