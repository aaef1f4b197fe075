/*
 * Popup dismiss listener that calls clearDim on the given root view group whenever the popup
 * closes.
 */
package com.obneren.WeNanoLight.maps

import android.view.ViewGroup
import android.widget.PopupWindow
import com.obneren.WeNanoLight.Helpers.clearDim

class DimClearDismissListener(private val root: ViewGroup): PopupWindow.OnDismissListener {
    override fun onDismiss() {
        clearDim(root)
    }
}
