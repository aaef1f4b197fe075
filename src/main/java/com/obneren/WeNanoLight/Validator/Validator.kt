/*
 * Runs every validation, so each failing field shows its error, then returns true only if all
 * passed.
 */
package com.obneren.WeNanoLight.Validator

import com.obneren.WeNanoLight.Validator.validation.Validation

class Validator(private val validations : List<Validation<*>>) {

    fun validate() : Boolean {
        return validations.map { it.validate() }.all { it }
    }
}
