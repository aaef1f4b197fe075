/*
 * Switches the spot screen's bottom bar between its payout pair and its verification pair of
 * views, depending on whether a verification request is pending. Both branches set the visibility
 * of all four views, so the pair not chosen stays hidden even if it was shown before.
 */
package com.obneren.WeNanoLight

import android.util.Log
import android.view.View
import android.widget.TextView

class PayoutVerificationStatusCallback(private val listener: PayoutVerificationListener) : (Boolean) -> Unit{
    override operator fun invoke(pending: Boolean){
        // Pending: the payout pair is shown with text reporting the pending verification, and the
        // verification pair is hidden.
        if(pending){
            Log.d("VERF","is pending")
            listener.activity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).text = "NO PAYOUT"
            listener.activity.findViewById<TextView>(R.id.spothub_bottom_payouttext).text = "payout verification pending"
            listener.activity.findViewById<TextView>(R.id.spothub_bottom_verification_btn).visibility = View.INVISIBLE
            listener.activity.findViewById<TextView>(R.id.spothub_bottom_verificationtext).visibility = View.INVISIBLE
            listener.activity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).visibility = View.VISIBLE
            listener.activity.findViewById<TextView>(R.id.spothub_bottom_payouttext).visibility = View.VISIBLE
        } else {
            Log.d("VERF","not pending")
            listener.activity.findViewById<TextView>(R.id.spothub_bottom_verification_btn).visibility = View.VISIBLE
            listener.activity.findViewById<TextView>(R.id.spothub_bottom_verificationtext).visibility = View.VISIBLE
            listener.activity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).visibility = View.INVISIBLE
            listener.activity.findViewById<TextView>(R.id.spothub_bottom_payouttext).visibility = View.INVISIBLE
            listener.activity.findViewById<TextView>(R.id.spothub_bottom_verification_btn).text = "Request Verification"
            listener.activity.findViewById<TextView>(R.id.spothub_bottom_verificationtext).text = "not verified for payouts"
        }
    }
}
