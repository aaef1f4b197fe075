/*
 * Mutable record of one currency exchange: its pay-in, pay-out and refund addresses, currency pair
 * and both amounts.
 */
package com.obneren.WeNanoLight.Models

class ChangeNowTransaction(
    var payinAddress: String,
    var payoutAddress: String,
    var fromCurrency: String,
    var toCurrency: String,
    var refundAddress: String,
    var id: String,
    var amount: Double,
    var toAmount: Double
)
