/*
 * Pairs a Double amount with a unit and does arithmetic across units of the same UnitConversion
 * type. Every conversion passes through the base unit, and each operator converts the other
 * operand into this operand's unit first.
 */
package com.obneren.WeNanoLight.Helpers

open class Quantity<T: UnitConversion>(val amount: Double, val unit: T) {
    /**
     * The source unit converts the amount to the base unit, and the target unit converts it back
     * out of the base unit.
     */
    fun to(unit: T): Quantity<T> {
        val baseUnitAmount = this.unit.convertToBaseUnit(this.amount)
        val amountInDestinationUnit = unit.convertFromBaseUnit(baseUnitAmount)
        return Quantity(amountInDestinationUnit, unit)
    }

    operator fun plus(other: Quantity<T>): Quantity<T> {
        val otherAmountInSameUnit = other.to(this.unit).amount
        val sum = this.amount + otherAmountInSameUnit
        return Quantity(sum, this.unit)
    }

    operator fun minus(other: Quantity<T>): Quantity<T> {
        val otherAmountInSameUnit = other.to(this.unit).amount
        val difference = this.amount - otherAmountInSameUnit
        return Quantity(difference, this.unit)
    }

    /**
     * Only the raw amounts are multiplied, and the result keeps this unit. Division follows the
     * same rule, so a zero divisor gives Infinity or NaN under Double rules.
     */
    operator fun times(other: Quantity<T>): Quantity<T> {
        val otherAmountInSameUnit = other.to(this.unit).amount
        val product = this.amount * otherAmountInSameUnit
        return Quantity(product, this.unit)
    }

    operator fun div(other: Quantity<T>): Quantity<T> {
        val otherAmountInSameUnit = other.to(this.unit).amount
        val quotient = this.amount / otherAmountInSameUnit
        return Quantity(quotient, this.unit)
    }
}
