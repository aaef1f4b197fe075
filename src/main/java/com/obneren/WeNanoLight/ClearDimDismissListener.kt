/*
 * Clears root's whole overlay when the popup is dismissed, undoing applyDim.
 */
package com.obneren.WeNanoLight

import android.view.ViewGroup
import android.widget.PopupWindow
import com.obneren.WeNanoLight.Helpers.clearDim

class ClearDimDismissListener(private val root: ViewGroup) : PopupWindow.OnDismissListener {
        override fun onDismiss() {
            clearDim(root)
        }
    }
