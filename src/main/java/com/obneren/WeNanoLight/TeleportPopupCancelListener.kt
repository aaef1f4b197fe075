/*
 * Cancel button of the teleport popup. It only dismisses the popup and changes nothing else.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow

class TeleportPopupCancelListener(private val popupWindow: PopupWindow): View.OnClickListener {

    override fun onClick(p0: View?) {
        popupWindow.dismiss()
    }


}
