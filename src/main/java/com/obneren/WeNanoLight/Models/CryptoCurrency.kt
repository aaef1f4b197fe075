package com.obneren.WeNanoLight.Models

/**
 * A ChangeNOW currency: ticker and network identify it; buy/sell tell which way it can be swapped.
 */
data class CryptoCurrency(
    val ticker: String,
    val name: String,
    val hasExternalId: Boolean,
    val network: String,
    val buy: Boolean,
    val sell: Boolean
)
