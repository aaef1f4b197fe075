/*
 * Contract for an input: a typed current value, a way to show errors and change notification.
 */
package com.obneren.WeNanoLight.Validator.field

interface Field<T> {

    val value : T

    fun error(errorMessage : String?)

    fun onValueChange(callback : (T) -> Unit)
}
