/*
 * Finishes a restricted payout tap. A verified user goes on to payoutBtnAction; otherwise a
 * message is shown and payoutInProgress is cleared so the button can be tapped again.
 */
package com.obneren.WeNanoLight

import android.widget.TextView

internal class PayoutVerificationCallback(private val outer: PayoutClickListener) : Function1<Boolean, Unit> {
    override fun invoke(verified: Boolean) {
        if (verified) {
            outer.outer.payoutBtnAction(outer.outer.spotAnnotation)
        } else {
            outer.outer.findViewById<TextView>(R.id.spothub_infolabel).text =
                "You are not verified for payouts, contact one of the moderators to get verified"
            outer.outer.payoutInProgress = false
        }
    }
}
