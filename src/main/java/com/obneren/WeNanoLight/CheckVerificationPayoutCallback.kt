/*
 * Updates the activity's bottom bar once the pending-request lookup returns. True shows the payout
 * controls with a "pending" note and hides the verification controls. False does the reverse and
 * offers a verification request.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.TextView

class CheckVerificationPayoutCallback(private val activity: SpothubActivity): (Boolean) -> Unit {

    override fun invoke(isVerified: Boolean) {
        when(isVerified) {
            // A request already exists, so the payout button is relabelled to say no payout is
            // available, and the verification button is hidden so no new request can be started
            // from it.
            true ->  {
                activity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).text = "NO PAYOUT"
                activity.findViewById<TextView>(R.id.spothub_bottom_payouttext).text = "payout verification pending"
                activity.findViewById<TextView>(R.id.spothub_bottom_verification_btn).visibility = View.INVISIBLE
                activity.findViewById<TextView>(R.id.spothub_bottom_verificationtext).visibility = View.INVISIBLE
                activity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).visibility = View.VISIBLE
                activity.findViewById<TextView>(R.id.spothub_bottom_payouttext).visibility = View.VISIBLE
            }
            // Each branch sets the visibility of all four views, so the outcome doesn't depend on
            // which state the bar was in before.
            false -> {
                activity.findViewById<TextView>(R.id.spothub_bottom_verification_btn).visibility = View.VISIBLE
                activity.findViewById<TextView>(R.id.spothub_bottom_verificationtext).visibility = View.VISIBLE
                activity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).visibility = View.INVISIBLE
                activity.findViewById<TextView>(R.id.spothub_bottom_payouttext).visibility = View.INVISIBLE
                activity.findViewById<TextView>(R.id.spothub_bottom_verification_btn).text = "Request Verification"
                activity.findViewById<TextView>(R.id.spothub_bottom_verificationtext).text = "not verified for payouts"
            }
        }


    }
}
