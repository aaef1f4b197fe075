/*
 * Reads a wrapped text field as a nullable Int, and passes errors and change notifications
 * straight through to that field.
 */
package com.obneren.WeNanoLight.Validator.field

class IntEditTextField(private val editTextField: EditTextField) : Field<Int?> {

    override val value: Int?
        get() {
            val input = editTextField.value
            return when {
                // input with a decimal point counts as 0
                input.contains(".") -> "0".toInt()
                // Blank text reads as null, which makes range checks fail; for example, "12" gives
                // 12 and "1.5" gives 0.
                input.isBlank() -> null
                else -> input.toInt()
            }
        }

    override fun error(errorMessage: String?) {
        editTextField.error(errorMessage)
    }

    override fun onValueChange(callback : (Int?) -> Unit) {
        editTextField.onValueChange { callback(value) }
    }
}
