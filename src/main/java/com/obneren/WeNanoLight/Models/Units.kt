package com.obneren.WeNanoLight.Models

import java.math.BigDecimal

/**
 * Nano amount units.
 */
object Units {
    // Raw per Nano: 1 Nano is 10^30 raw.
    val MEGA_NANO_DENOM: BigDecimal = BigDecimal.TEN.pow(30)
}
