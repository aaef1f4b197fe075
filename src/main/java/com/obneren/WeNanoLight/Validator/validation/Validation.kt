package com.obneren.WeNanoLight.Validator.validation

import com.obneren.WeNanoLight.Validator.field.Field

abstract class Validation<T> (protected val field : Field<T>) {
    init {
        // re-validate whenever the field value changes
        field.onValueChange { validate() }
    }
    /**
     * Implementations set the field error themselves before returning false.
     */
    abstract fun validate() : Boolean
}
