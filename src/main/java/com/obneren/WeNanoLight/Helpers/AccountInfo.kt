/*
 * Mutable record of one account's frontier, representative, balances, pending value and error
 * text.
 */
package com.obneren.WeNanoLight.Helpers

data class AccountInfo(
    var frontier: String,
    var representative: String,
    var balance: String,
    var balanceNANO: Double,
    var pending: String,
    var error: String
)
