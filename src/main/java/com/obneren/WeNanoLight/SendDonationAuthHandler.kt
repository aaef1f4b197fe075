/*
 * After an authentication result, sends the donation from the user's account to the current spot's
 * account. It signs with the key at index 0 derived from the seed and hands the send result to
 * SendDonationResultHandler.
 */
package com.obneren.WeNanoLight

import android.widget.TextView
import com.rotilho.jnano.commons.NanoKeys
import com.obneren.WeNanoLight.Models.User
import java.math.BigDecimal
import java.math.RoundingMode

class SendDonationAuthHandler(
    val activity: SpothubActivity,
    val user: User,
    val amountNano: Double,
    val seed: ByteArray,
    val message: String
) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        if (success) {
            // The amount goes through toString and is then truncated to four decimals, so 1.23456
            // becomes 1.2345.
            activity.transactionHelper.send(user.accountID, activity.spotAnnotation.spot.spotAccount, BigDecimal(amountNano.toString()).setScale(4,
                RoundingMode.DOWN), NanoKeys.createPrivateKey(seed, 0), SendDonationResultHandler(this))

        } else {
            activity.findViewById<TextView>(R.id.spothub_infolabel).text = "Authentication failed"
        }
    }

}
