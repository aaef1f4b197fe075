/*
 * Click handler that dismisses its popup window on click; the clicked view is unused.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow

class CloseUserDetailsPopupListener(private val popupWindow: PopupWindow) : View.OnClickListener {
    override fun onClick(p0: View?) {
        popupWindow.dismiss()
    }
}
