/*
 * Click listener that dismisses its PopupWindow on any click, ignoring which view was clicked.
 */
package com.obneren.WeNanoLight.maps

import android.view.View
import android.widget.PopupWindow

class DismissClickListener(private val popupWindow: PopupWindow): View.OnClickListener{
    override fun onClick(view: View?) {
        popupWindow.dismiss()
    }
}
