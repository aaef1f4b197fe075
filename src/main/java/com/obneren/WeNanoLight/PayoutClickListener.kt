/*
 * Starts a payout when a signed-in user taps the payout button; with no user the tap does nothing.
 */
package com.obneren.WeNanoLight

import android.view.View
import com.obneren.WeNanoLight.Models.UserManager

internal class PayoutClickListener(val outer: SpothubActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val user = UserManager.user
        if (user != null) {
            // payoutInProgress guards against repeat taps; in this code only
            // PayoutVerificationCallback resets it, after a failed check.
            if (outer.payoutInProgress) {
                return
            }
            outer.payoutInProgress = true
            // Restricted spots first ask fb whether this user is verified, while unrestricted
            // spots go straight to payoutBtnAction.
            if (outer.spotAnnotation.spot.payoutRestriction) {
                outer.fb.checkPayoutVerification(
                    outer.spotAnnotation.spot, user.person, PayoutVerificationCallback(
                        this
                    )
                )
            } else {
                outer.payoutBtnAction(outer.spotAnnotation)
            }
        }


    }
}
