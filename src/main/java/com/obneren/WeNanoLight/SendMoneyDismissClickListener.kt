/*
 * Click listener that only dismisses the send-money popup window it was given.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow

class SendMoneyDismissClickListener(private val popupWindow: PopupWindow): View.OnClickListener {
    override fun onClick(v: View) {
        popupWindow.dismiss()
    }

}
