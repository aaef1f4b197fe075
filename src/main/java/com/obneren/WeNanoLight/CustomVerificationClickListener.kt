/*
 * Dismisses the held popup window whenever its attached view is clicked.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow

class CustomVerificationClickListener(private val popupWindow: PopupWindow) : View.OnClickListener {
        override fun onClick(view: View?) {
            popupWindow.dismiss()
        }
    }
