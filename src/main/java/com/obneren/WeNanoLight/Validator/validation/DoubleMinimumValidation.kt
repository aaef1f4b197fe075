package com.obneren.WeNanoLight.Validator.validation

import com.obneren.WeNanoLight.Validator.field.Field

/**
 * Fails and shows its message on the field when the Double value is missing or below start.
 */
class DoubleMinimumValidation(
    field : Field<Double?>,
    private val start : Double,
    private val errorMessage: String
) : Validation<Double?>(field) {

    override fun validate() : Boolean {
        with(field.value) {
            // The bound is inclusive: with start 0.5, the value 0.5 passes and 0.4 fails.
            return if (this != null && start <= this) {
                true
            } else {
                field.error(errorMessage)
                false
            }
        }
    }
}
