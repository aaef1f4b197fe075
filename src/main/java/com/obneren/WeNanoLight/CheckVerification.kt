/*
 * Callback that receives whether a payout request is already pending and sets the verification
 * button and its caption to match. If it is pending, the button is disabled and shows "Pending".
 * Otherwise activity.isPayable is asked whether a payout is possible, and the button is enabled
 * only when it says yes.
 */
package com.obneren.WeNanoLight

import android.widget.TextView

internal class CheckVerification(private val activity: SpothubActivity) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        if (value) {
			activity.findViewById<TextView>(R.id.spothub_bottom_verification_btn).isEnabled = false
			activity.findViewById<TextView>(R.id.spothub_bottom_verification_btn).text = "Pending"
			activity.findViewById<TextView>(R.id.spothub_bottom_verificationtext).text = "pending approval for payout"
        } else {
			activity.isPayable { canPay, reason ->
				if (canPay) {
					activity.findViewById<TextView>(R.id.spothub_bottom_verification_btn).isEnabled = true
					activity.findViewById<TextView>(R.id.spothub_bottom_verification_btn).text = "Request Payout"
					activity.findViewById<TextView>(R.id.spothub_bottom_verificationtext).text = "requires proof of location"
				} else {
					// The exact reason string "low balance" is matched; any other reason is shown
					// to the user as it arrives.
					if (reason == "low balance") {
						activity.findViewById<TextView>(R.id.spothub_bottom_verification_btn).isEnabled = false
						activity.findViewById<TextView>(R.id.spothub_bottom_verification_btn).text = "No Payout"
						activity.findViewById<TextView>(R.id.spothub_bottom_verificationtext).text = "low balance"
					} else {
						activity.findViewById<TextView>(R.id.spothub_bottom_verification_btn).isEnabled = false
						activity.findViewById<TextView>(R.id.spothub_bottom_verification_btn).text = "No Payout"
						activity.findViewById<TextView>(R.id.spothub_bottom_verificationtext).text = reason
					}
				}
			}
        }
    }
}
