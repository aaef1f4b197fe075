/*
 * Enables the code dialog's confirm button only while the code field holds non-blank text, and
 * shows an error otherwise.
 */
package com.obneren.WeNanoLight

import android.text.Editable
import android.text.TextWatcher

import androidx.appcompat.app.AlertDialog

import com.google.android.material.textfield.TextInputLayout

class TwillioCodeTextWatcher(private val textInputLayout: TextInputLayout, private val dialog: AlertDialog): TextWatcher {

    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {}

    /**
     * Every edit re-checks the whole text, so clearing the field after typing disables the button
     * again.
     */
    override fun onTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {
        if(s.isNullOrBlank()) {
            textInputLayout.error = "Code is required"
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        } else {
            // An empty string hides the field's error.
            textInputLayout.error = ""
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
        }
    }

}
