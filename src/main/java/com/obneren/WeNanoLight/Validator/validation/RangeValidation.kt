package com.obneren.WeNanoLight.Validator.validation

import com.obneren.WeNanoLight.Validator.field.Field

/**
 * Checks that an Int value is present and lies within start..end, and shows its message on the
 * field otherwise.
 */
class RangeValidation(
        field : Field<Int?>,
        private val start : Int,
        private val end : Int,
        private val errorMessage: String
    ) : Validation<Int?>(field) {

    override fun validate() : Boolean {
        with(field.value) {
            // Both ends are included: with 1..10, the value 10 passes, while 11 and null fail.
            return if (this != null && start <= this && this <= end) {
                true
            } else {
                field.error(errorMessage)
                false
            }
        }
    }
}
