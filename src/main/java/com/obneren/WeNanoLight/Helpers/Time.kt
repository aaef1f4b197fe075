/*
 * Time is a UnitConversion whose base unit is the millisecond, with a ratio of milliseconds per
 * unit. For example, hour.convertToBaseUnit(2.0) gives 7200000.0.
 */
package com.obneren.WeNanoLight.Helpers

import java.util.concurrent.TimeUnit

class Time
    constructor(name: String, ratio: Double) : UnitConversion(name,ratio) {

    companion object Factory {

        val hour = Time("Hour", TimeUnit.HOURS.toMillis(1).toDouble())
        val minute = Time("Minute", TimeUnit.MINUTES.toMillis(1).toDouble())
        val second = Time("Second", TimeUnit.SECONDS.toMillis(1).toDouble())
        val millisecond = Time("Millisecond", 1.0)

    }

}
