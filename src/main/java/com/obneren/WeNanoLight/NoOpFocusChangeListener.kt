package com.obneren.WeNanoLight

import android.view.View

/**
 * Listener for fields whose focus changes need no handling; every call does nothing.
 */
internal object NoOpFocusChangeListener : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {}
}
