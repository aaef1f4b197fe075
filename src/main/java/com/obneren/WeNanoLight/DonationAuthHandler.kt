/*
 * Reacts to an authentication result. On success it sends the donation from the user's account to
 * the current spot's account, and a DonationResultHandler receives the send outcome. On failure it
 * only updates the info label.
 */
package com.obneren.WeNanoLight

import android.widget.TextView
import com.rotilho.jnano.commons.NanoKeys
import com.obneren.WeNanoLight.Models.User
import java.math.BigDecimal
import java.math.RoundingMode

internal class DonationAuthHandler (val activity: CharityhubActivity,
                                    val user: User,
                                    val amountNano: Double,
                                    val seed: ByteArray,
                                    val message: String
) : (Boolean) -> Unit {

    override fun invoke(p1: Boolean) {
        if (p1) {
            // The amount is cut down to four decimals, not rounded, so 1.23456 becomes 1.2345.
            activity.transactionHelper.send(user.accountID, activity.spotAnnotation.spot.spotAccount,
                BigDecimal(amountNano.toString()).setScale(4, RoundingMode.DOWN),
                NanoKeys.createPrivateKey(seed, 0), DonationResultHandler(this))
        } else {
            val infoLabel = activity.findViewById<TextView>(R.id.charityhub_infolabel)
            infoLabel.text = "Authentication failed"
        }
    }
}
