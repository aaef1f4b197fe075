package com.obneren.WeNanoLight

import android.view.View

/**
 * Shared stateless listener for views that must react to no focus changes.
 */
object NoOpFocusListener : View.OnFocusChangeListener {
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        //nothing to do here
    }
}
