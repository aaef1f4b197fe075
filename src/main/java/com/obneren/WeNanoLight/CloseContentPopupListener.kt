/*
 * Click handler that dismisses the given popup window, ignoring which view was clicked.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow

class CloseContentPopupListener(private val popupWindow: PopupWindow) : View.OnClickListener {
    override fun onClick(editButton: View?) {
        popupWindow.dismiss()
    }

}
