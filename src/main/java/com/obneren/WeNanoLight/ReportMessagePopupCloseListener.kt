/*
 * Dismisses the held popup window on each click; the view argument is not used.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow

class ReportMessagePopupCloseListener(val popupWindow: PopupWindow): View.OnClickListener{

    override fun onClick(view: View) {
        popupWindow.dismiss()
    }

}
