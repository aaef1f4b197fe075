/*
 * Payout states, each paired with a lowercase string in status.
 */
package com.obneren.WeNanoLight.Models

enum class PayoutStatus(val status: String) {
        TOO_FAR("too_far"),
        CHECKING("checking"),
        APPROVED("approved")
}
