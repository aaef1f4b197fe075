/*
 * Ends the payout-availability chain. It takes the spot's balance in Nano and its pending payout
 * requests, decides whether another payout fits, updates the payout button and text, and reports
 * through IsPayableCallback's completion.
 */
package com.obneren.WeNanoLight

import android.util.Log
import android.widget.TextView
import com.obneren.WeNanoLight.Models.VerificationRequest
import java.math.BigDecimal

internal class PayoutRequestsCallback(
    private val outer: AccountInfoCallback,
    private val amountNano: BigDecimal,
) : Function1<ArrayList<VerificationRequest>, Unit> {
    override fun invoke(verificationRequests: ArrayList<VerificationRequest>) {
        // Each pending request is counted as claiming minPayout; for example, minPayout 0.5 with 3
        // requests reserves 1.5.
        val requestedAmount =
            outer.outer.outer.spotActivity.spotAnnotation.spot.minPayout * verificationRequests.size
        // The remainder is clamped at zero. A balance of 2.0 minus 1.5 leaves 0.5, which still
        // allows a payout at minPayout 0.5 because the check below is strictly less-than.
        val balanceNano = (amountNano.toDouble() - requestedAmount).let { if (it < 0) 0.0 else it }
        if (balanceNano < outer.outer.outer.spotActivity.spotAnnotation.spot.minPayout) {
            Log.d("balanceNano", "Is too low")
            outer.outer.outer.spotActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).text =
                "No Payout"
            outer.outer.outer.spotActivity.findViewById<TextView>(R.id.spothub_bottom_payouttext).text =
                "spotbalance too low"
            outer.outer.outer.spotActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).isEnabled =
                false

            outer.outer.outer.completion(false, "Low Balance")
        } else {
            Log.d("balanceNano", "Is ok")
            outer.outer.outer.spotActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).text =
                "Get Payout"
            outer.outer.outer.spotActivity.findViewById<TextView>(R.id.spothub_bottom_payouttext).text =
                "pays out ${outer.outer.outer.spotActivity.spotAnnotation.spot.minPayout} Nano"
            outer.outer.outer.spotActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).isEnabled =
                true

            outer.outer.outer.completion(true, "")
        }
    }
}
