/*
 * Converts an amount to or from a base unit by multiplying or dividing by ratio, the size of one
 * unit in base units.
 */
package com.obneren.WeNanoLight.Helpers

open class UnitConversion
    constructor(val name: String, val ratio: Double) {


    fun convertToBaseUnit(amount: Double): Double {
        return amount * ratio
    }

    fun convertFromBaseUnit(amount: Double): Double {
        return amount / ratio
    }

}
