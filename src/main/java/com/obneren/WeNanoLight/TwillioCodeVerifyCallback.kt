/*
 * Handles the server reply to an SMS code check. On true it stores the verified flag in shared
 * preferences and shows the success dialog for the current spot. On null or false it shows an
 * error popup, re-enables the payout button and clears payoutInProgress. Every path dismisses the
 * code dialog first.
 */
package com.obneren.WeNanoLight

import android.content.DialogInterface
import android.widget.TextView

import com.obneren.WeNanoLight.Models.SpotAnnotation

class TwillioCodeVerifyCallback(private val activity: SpothubActivity, private val dialog: DialogInterface, private val currentSpot:
SpotAnnotation): (Boolean?, String?) -> Unit {

    override fun invoke(verifyStatus: Boolean?, error: String?) {
        if (verifyStatus == null) { // no connection
            dialog.dismiss()
            activity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).isEnabled = true

            activity.standardPopup("Verification Failed", "No response from server, please try again later", "Close")

            activity.payoutInProgress = false
        } else {

            // This branch leaves payoutInProgress and the payout button as they are.
            if(verifyStatus) { //Now verified
                WeNanoApp.sPrefs.setVerified(true) //set local verification status to true
                dialog.dismiss()
                activity.verificationSuccessDialog(currentSpot)
            } else { // twillio verification failed
                dialog.dismiss()
                activity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).isEnabled = true

                activity.standardPopup("Verification failed", "SMS verification failed with $error", "close")

                activity.payoutInProgress = false
            }
        }
    }

}
