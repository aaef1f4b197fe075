package com.obneren.WeNanoLight.Models

/**
 * The payout conditions of a spot: a restricted payout may require content of contentType,
 * described to the user by customInstructions.
 */
data class AdditionalSecurity(
    val payoutRestriction: Boolean,
    val requireContent: Boolean,
    val contentType: String,
    val customInstructions: String
)
