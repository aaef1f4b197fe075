/*
 * Adapts an Android EditText to Field: it reads the text as a String, shows errors on the EditText
 * and reports edits through a TextWatcher.
 */
package com.obneren.WeNanoLight.Validator.field

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class EditTextField(private val editText: EditText) : Field<String> {

    override val value: String
        get() = editText.text.toString()

    override fun error(errorMessage: String?) {
        editText.error = errorMessage
    }

    override fun onValueChange(callback : (String) -> Unit) {
        // Each call adds another watcher, so every registered callback runs on each edit.
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { callback(value) }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }
}
