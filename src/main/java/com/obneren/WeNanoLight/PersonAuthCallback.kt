/*
 * Runs after the user's authentication check for a person-to-person send. On success it sends from
 * the user's account to the person's account, signing with the private key derived from the seed
 * at index 0, and passes the result to PersonSendCallback. On failure it shows "Authentication
 * failed" in the modroom info label.
 */
package com.obneren.WeNanoLight

import android.util.Log
import android.widget.TextView
import com.rotilho.jnano.commons.NanoKeys
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.User
import java.math.BigDecimal
import java.math.RoundingMode

class PersonAuthCallback(
    val activity: SpothubModroomActivity,
    val amountNano: Double,
    val user: User,
    val person: Person,
    private val seed: ByteArray,
    val message: String
) :
    ((Boolean) -> Unit) {
    override fun invoke(authenticated: Boolean) {
        if (authenticated) {
            Log.d("Amountbefore", amountNano.toString())
            // The amount goes through its string form and is cut to 4 decimals toward zero, e.g.
            // 1.23456 becomes 1.2345.
            activity.transactionHelper.send(
                user.accountID,
                person.account,
                BigDecimal("$amountNano").setScale(4, RoundingMode.DOWN),
                NanoKeys.createPrivateKey(seed, 0),
                PersonSendCallback(this)
            )
        } else {
            activity.findViewById<TextView>(R.id.modroom_infolabel).text =
                "Authentication failed"
        }
    }
}
