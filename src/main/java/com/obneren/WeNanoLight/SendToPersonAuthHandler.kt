/*
 * After a successful authentication, sends the amount from the user's account to the chosen
 * person's account. It signs with the private key at index 0 derived from the seed and passes the
 * result to SendToPersonResultHandler. A failed authentication only updates the info label.
 */
package com.obneren.WeNanoLight

import android.util.Log
import android.widget.TextView
import com.rotilho.jnano.commons.NanoKeys
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.User
import java.math.BigDecimal
import java.math.RoundingMode

class SendToPersonAuthHandler(val activity: SpothubActivity, val amountNano: Double, val user: User, val person: Person, val seed: ByteArray, val message: String):
    (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) {
            Log.d("Amountbefore", amountNano.toString())
            // The amount goes through toString and then rounds DOWN to four places. For example,
            // 0.00019 prints as 1.9E-4, parses to 0.00019 and becomes 0.0001.
            activity.transactionHelper.send(user.accountID, person.account, BigDecimal(amountNano.toString()).setScale(4,
                RoundingMode.DOWN), NanoKeys.createPrivateKey(seed, 0), SendToPersonResultHandler(this))

        } else {
            activity.findViewById<TextView>(R.id.spothub_infolabel).text = "Authentication failed"
        }
    }
}
