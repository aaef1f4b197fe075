/*
 * Handles each update of the spot's verified-user list after keeping one live registration. A
 * verified account refreshes the payout status. For an unverified account it asks whether a
 * verification request is pending, and the answer picks which bottom controls to show.
 */
package com.obneren.WeNanoLight

import android.util.Log
import com.google.firebase.firestore.ListenerRegistration
import com.obneren.WeNanoLight.Models.User
import java.util.ArrayList

class PayoutVerificationListener(val activity: SpothubActivity, private val user: User) : (ArrayList<String>, ListenerRegistration?) -> Unit{
    override operator fun invoke(verifiedUsers: ArrayList<String>, registration: ListenerRegistration?){
        if (activity.payoutVerifyListener !== registration) activity.payoutVerifyListener?.remove()
        activity.payoutVerifyListener = registration
        // User is verified for payouts
        if(verifiedUsers.contains(user.accountID)){
            Log.d("VERF","is verified")
            activity.updatePayoutStatus()

        } else {
            Log.d("VERF","not verified")
            // Check if there is a verification request pending
            activity.fb.checkForVerificationRequest(activity.spotAnnotation.spot, PayoutVerificationStatusCallback(this))
        }
    }
}
