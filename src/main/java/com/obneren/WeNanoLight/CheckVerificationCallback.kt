/*
 * Reacts to a verification check: when true it refreshes the payout status; when false it asks
 * whether a verification request is already pending for the current spot, and
 * CheckVerificationPayoutCallback handles that answer.
 */
package com.obneren.WeNanoLight

import android.util.Log

class CheckVerificationCallback(private val activity : SpothubActivity): (Boolean) -> Unit {

    override fun invoke(isVerified: Boolean) {
        Log.d("ISVERIFIED?",isVerified.toString())
        when(isVerified) {
            true ->  {
                activity.updatePayoutStatus()
            }
            false -> activity.fb.checkForVerificationRequest(activity.spotAnnotation.spot, CheckVerificationPayoutCallback(activity))
        }
    }
}
