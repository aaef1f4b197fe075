package com.obneren.WeNanoLight.Models

/**
 * One donor of a charity, with the total donated and where the donor was.
 */
data class Donor(
    var accountID: String,
    var amountDonated: Double,
    var nickname: String,
    var location: Pair<Double?, Double?> = Pair(null, null),
    var locality: String = ""
) {
    constructor(accountID: String, nickname: String, amountDonated: Double) : this(accountID, amountDonated, nickname)
}
