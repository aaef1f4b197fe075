/*
 * Reads a wrapped text field as a nullable Double, and passes errors and change notifications to
 * that field unchanged.
 */
package com.obneren.WeNanoLight.Validator.field

class DoubleEditTextField(private val editTextField: EditTextField) : Field<Double?> {

    override val value: Double?
        get() = editTextField.value.let {
            // Empty text, whitespace-only text or a lone "." reads as null; for example, "2.5"
            // gives 2.5.
            if(it.isBlank() or (it == ".")) {
                null
            } else {
                it.toDouble()
            }
        }

    override fun error(errorMessage: String?) {
        editTextField.error(errorMessage)
    }

    override fun onValueChange(callback : (Double?) -> Unit) {
        editTextField.onValueChange { callback(value) }
    }
}
