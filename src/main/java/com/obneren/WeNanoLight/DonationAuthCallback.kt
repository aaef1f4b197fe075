/*
 * Runs after the user's authentication check. On success it sends amountNano from the user's
 * account to the current spot's account, signing with the private key derived from the seed at
 * index 0, and passes the result to DonationSendCallback. On failure it writes a message to the
 * modroom info label.
 */
package com.obneren.WeNanoLight

import android.widget.TextView
import com.rotilho.jnano.commons.NanoKeys
import com.obneren.WeNanoLight.Models.User
import java.math.BigDecimal

class DonationAuthCallback(val activity: SpothubModroomActivity,
                           val user: User,
                           val amountNano: Double,
                           private val seed: ByteArray,
                           val message: String) :
    ((Boolean) -> Unit) {
    override fun invoke(authenticated: Boolean) {
        if (authenticated) {
            activity.transactionHelper.send(user.accountID,
                activity.spotAnnotation.spot.spotAccount,
                BigDecimal.valueOf(amountNano),
                NanoKeys.createPrivateKey(seed, 0),
                DonationSendCallback(this))
        } else {
            activity.findViewById<TextView>(R.id.modroom_infolabel).text =
                "Authentication failed"
        }
    }
}
