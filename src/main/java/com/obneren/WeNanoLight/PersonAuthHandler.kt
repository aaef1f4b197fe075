/*
 * Pays a chosen person after authentication succeeds. It sends the amount from the user's account
 * to person.account and hands the outcome to PersonSendResultHandler. A failed authentication only
 * changes the info label.
 */
package com.obneren.WeNanoLight

import android.util.Log
import android.widget.TextView
import com.rotilho.jnano.commons.NanoKeys
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.User
import java.math.BigDecimal
import java.math.RoundingMode

internal class PersonAuthHandler (val activity: CharityhubActivity,
                                  val amountNano: Double,
                                  val user: User,
                                  val person: Person,
                                  val seed: ByteArray,
                                  val message: String
) : (Boolean) -> Unit {

    override fun invoke(p1: Boolean) {
        if (p1) {
            Log.d("Amountbefore",  amountNano.toString())

            // The BigDecimal is built from the Double's string form, which avoids the Double's
            // full binary expansion, and is then cut to four decimals. The private key is derived
            // from the seed at index 0.
            activity.transactionHelper.send(user.accountID, person.account,
                BigDecimal(amountNano.toString()).setScale(4, RoundingMode.DOWN),
                NanoKeys.createPrivateKey(seed, 0), PersonSendResultHandler(this))
        } else {
            val infoLabel = activity.findViewById<TextView>(R.id.charityhub_infolabel)
            infoLabel.text = "Authentication failed"
        }
    }
}
