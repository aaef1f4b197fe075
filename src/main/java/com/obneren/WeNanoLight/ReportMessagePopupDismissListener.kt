/*
 * Dismisses the wrapped PopupWindow whenever the view it is attached to is clicked.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow

internal class ReportMessagePopupDismissListener(private val popupWindow : PopupWindow) : View.OnClickListener {

    override fun onClick(v: View) {
        popupWindow.dismiss()
    }

}
