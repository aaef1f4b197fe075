/*
 * Reacts to a spot's payability result. If the spot is not payable it explains why, and if it is
 * payable but out of range it disables payout. Otherwise it fetches the spot account through
 * RPCHelper and continues in AccountInfoCallback. Each branch that stops here calls completion
 * with a reason, and the in-range branch leaves that to PayoutRequestsCallback.
 */
package com.obneren.WeNanoLight

import android.widget.TextView
import kotlin.math.roundToInt

internal class PayoutStatusCallback(val outer: IsPayableCallback, private val distanceToSpot: Long) :
    Function3<Boolean, String, Double, Unit> {
    override fun invoke(payable: Boolean, paymentStatus: String, secondsSinceLastPayment: Double) {
        if (!payable) {
            outer.spotActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).text = "No Payout"
            outer.spotActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).isEnabled = false
            // A daysBetweenPayout below 1 marks a spot that pays each user only once.
            if (outer.spotActivity.spotAnnotation.spot.daysBetweenPayout < 1) {
                outer.spotActivity.findViewById<TextView>(R.id.spothub_bottom_payouttext).text =
                    "one time only"
                outer.completion(false, "One Time Only")
            } else {
                // For example, 7200 s gives 2.0 hours and "wait 2 hour(s)", while 180000 s gives
                // 50 hours and roundToInt(50/24≈2.08), so "wait 2 day(s)"; unlike the one-time
                // branch, this one leaves the payout text unchanged.
                val pastHours = secondsSinceLastPayment / 3600
                var waitTime = "wait "
                waitTime += if (pastHours < 24) {
                    "${pastHours.roundToInt()} hour(s)"
                } else {
                    "${(pastHours / 24).roundToInt()} day(s)"
                }
                outer.completion(false, waitTime)
            }
        } else {
            // The distance must be strictly below distancePayout, so a distance equal to it counts
            // as out of range.
            if (distanceToSpot < outer.spotActivity.spotAnnotation.spot.distancePayout) {
                outer.spotActivity.RPCHelper.accountInfo(
                    outer.spotActivity.spotAnnotation.spot.spotAccount,
                    AccountInfoCallback(
                        this
                    )
                )
            } else {
                outer.spotActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).text =
                    "No Payout"
                outer.spotActivity.findViewById<TextView>(R.id.spothub_bottom_payouttext).text =
                    "out of range"
                outer.spotActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).isEnabled = false
                outer.completion(false, "Out Of Range")
            }
        }
    }
}
