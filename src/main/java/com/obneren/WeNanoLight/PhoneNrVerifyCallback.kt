/*
 * Handles the server reply to a phone number verification request. A null status means no reply.
 * False means the request was refused, and the error text is shown. True means a code was sent, so
 * the code entry dialog opens next. Every path dismisses the number dialog first. Both failure
 * paths also clear payoutInProgress and re-enable the payout button, so the user can start again.
 */
package com.obneren.WeNanoLight

import android.content.DialogInterface
import android.widget.TextView

import com.google.android.libraries.maps.model.LatLng
import com.obneren.WeNanoLight.Models.SpotAnnotation

class PhoneNrVerifyCallback(private val activity: SpothubActivity, private val dialog: DialogInterface, private val phoneNr: String,
                            private val selectedSpot: SpotAnnotation, private val userLocation: LatLng
) :
    (Boolean?, String?) -> Unit {

    override fun invoke(status: Boolean?, error: String?) {
        if (status == null) { //no connection
            dialog.dismiss()
            activity.standardPopup("Payout Failed", "No response from server, please try again later", "Close")

            activity.payoutInProgress = false

            activity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).isEnabled = true
        } else {
            if (status) { // request accepted, ask for the code
                dialog.dismiss()
                activity.enterTwillioCode(phoneNr, selectedSpot, userLocation)
            } else {
                dialog.dismiss()
                activity.standardPopup("Verification failed", "SMS verification failed with error $error", "close")

                activity.payoutInProgress = false
                activity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).isEnabled = true

            }
        }
    }
}
