package com.obneren.WeNanoLight.Validator.validation

import com.obneren.WeNanoLight.Validator.field.Field

/**
 * Checks the field's text against a regex pattern and shows its message on the field when they
 * don't match.
 */
class RegexValidation(
    field : Field<String>,
    private val regex : String,
    private val errorMessage: String
) : Validation<String>(field) {

    override fun validate() : Boolean {
        with(field.value) {
            // The whole text must match, not just part of it: "ab1" fails against [a-z]+.
            return if (this matches Regex(regex)) {
                true
            } else {
                field.error(errorMessage)
                false
            }
        }
    }
}
