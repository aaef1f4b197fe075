/*
 * Cancel button of the verification request popup. It only dismisses the popup.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow

class VerifyRequestPopupCancelListener(private val popupWindow: PopupWindow): View.OnClickListener {

    override fun onClick(p0: View?) {
        popupWindow.dismiss()
    }


}
