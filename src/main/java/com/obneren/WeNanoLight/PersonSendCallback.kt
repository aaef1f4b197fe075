/*
 * Handles the result of sending Nano to a person. On success it stores a Transaction and an
 * Activity through activity.fb, then posts a chat message in the current spot's modroom carrying
 * the amount, hash and the person's details. On failure it shows the error in the modroom info
 * label. All inputs come from the PersonAuthCallback that created it, plus the hash in the
 * response.
 */
package com.obneren.WeNanoLight

import android.widget.TextView
import com.obneren.WeNanoLight.Helpers.SendResponse
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.Transaction
import java.util.UUID

class PersonSendCallback(private val authCallback: PersonAuthCallback) :
    ((SendResponse) -> Unit) {
    override fun invoke(sendResponse: SendResponse) {
        if (sendResponse.sent) {
            val txHash = sendResponse.hash
            // Whole seconds via integer division, shared by the Transaction and the Activity.
            val timestamp = System.currentTimeMillis() / 1000

            // Here the note is the user's own message and the type is "Transaction"; the amount is
            // the unrounded Double, not the 4-decimal value that was sent.
            val transaction = Transaction(authCallback.user.accountID,
                txHash,
                false,
                true,
                authCallback.user.accountID,
                authCallback.person.account,
                authCallback.user.nickName,
                authCallback.person.nickName,
                authCallback.amountNano,
                authCallback.message,
                timestamp.toDouble(),
                "",
                "send",
                "Transaction",
                false)

            // The ID concatenates hash and user account; the shown amount reads e.g. "-2.5 Nano"
            // for 2.5.
            val activity = com.obneren.WeNanoLight.Models.Activity(txHash + authCallback.user.accountID,
                "",
                authCallback.user.accountID,
                "transaction",
                authCallback.user.accountID,
                authCallback.person.account,
                "Sent to ${authCallback.person.nickName}",
                authCallback.message,
                "-" + authCallback.amountNano + " Nano",
                timestamp.toDouble(),
                false,
                false,
                true,"Sent ${authCallback.amountNano} Nano to ${authCallback.person.nickName}",
                "",
                "")

            authCallback.activity.fb.addTransactionToDB(transaction)
            authCallback.activity.fb.addActivityToDB(activity)

            // The message is tied to the current spot's account while also carrying the person's
            // account and nickname; the timestamp is fractional seconds.
            val thanksMessage = SpotMessage(UUID.randomUUID().toString(),
                authCallback.activity.spotAnnotation.spot.spotAccount,
                authCallback.user.accountID,
                false,
                authCallback.activity.isTeleported,
                authCallback.activity.isLocal,
                authCallback.message,
                true,
                false,
                "",
                "",
                false,
                "",
                false,
                false,
                authCallback.user.accountID,
                authCallback.user.nickName,
                authCallback.amountNano,
                sendResponse.hash,
                authCallback.person.account,
                authCallback.person.nickName,
                System.currentTimeMillis() / 1000.0,
                false,
                false,
                false,
                "",
                "",
                "",
                "",
                )

            authCallback.activity.fb.addModchatMessage(thanksMessage)
        } else {
            authCallback.activity.findViewById<TextView>(R.id.modroom_infolabel).text =
                "Send failed with error ${sendResponse.error}"
        }
    }
}
