package com.obneren.WeNanoLight.Helpers

/**
 * A unit of length; the ratio is the unit's length in metres, so metres are the base unit.
 */
class Distance(name: String, ratio: Double) : UnitConversion(name, ratio) {

    companion object Factory {
        val meter = Distance("Meter", 1.0)
        val feet = Distance("Feet", 0.3048)
    }
}

val Number.meters: Quantity<Distance> get() = Quantity(this.toDouble(), Distance.meter)
