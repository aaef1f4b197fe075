/*
 * Dismisses the popup window it was built with whenever the attached view is clicked.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow

class MarketItemPopupCloseListener(val popupWindow: PopupWindow): View.OnClickListener{

    override fun onClick(view: View) {
        popupWindow.dismiss()
    }

}
