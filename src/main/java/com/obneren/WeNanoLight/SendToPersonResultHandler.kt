/*
 * Handles the result of a person-to-person send. On success it stores a Transaction and a sender
 * Activity through the activity's fb helper. It then posts a SpotMessage in the current spot that
 * describes the payment. On failure it shows the error in the info label.
 */
package com.obneren.WeNanoLight

import android.widget.TextView
import com.obneren.WeNanoLight.Helpers.SendResponse
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.Transaction
import java.util.UUID

class SendToPersonResultHandler(private val parent: SendToPersonAuthHandler) : (SendResponse) -> Unit {
    override fun invoke(sendResponse: SendResponse) {
        if (sendResponse.sent) {
            // Unlike the donation path, the type is "transaction" and the memo is the user's own
            // message.
            val trx = Transaction(
                parent.user.accountID,
                sendResponse.hash,
                false,
                true,
                parent.user.accountID,
                parent.person.account,
                parent.user.nickName,
                parent.person.nickName,
                parent.amountNano,
                parent.message,
                System.currentTimeMillis() / 1000.0,
                "",
                "send",
                "transaction",
                false
            )
            // Create local activity for sender
            val activity = Activity(
                sendResponse.hash + parent.user.accountID, "", parent.user.accountID, "transaction",
                parent.user.accountID,
                parent.person.account,
                "Sent to " + parent.person.nickName,
                parent.message,
                "-" + parent.amountNano + " Nano",
                System.currentTimeMillis() / 1000.0,
                false,
                false,
                true,
                "Sent " + parent.amountNano + " Nano to " + parent.person.nickName,
                "",
                ""
            )

            // The activity ID is the send hash followed by the sender's account. Its description
            // strings embed the Double amount as printed, so 0.5 gives "Sent 0.5 Nano to …".
            parent.activity.fb.addTransactionToDB(trx)
            parent.activity.fb.addActivityToDB(activity)

            // The message is filed under the current spot's account but names the person's account
            // and nickname. Its last four text fields are left empty.
            val message = SpotMessage(UUID.randomUUID().toString(), parent.activity.spotAnnotation.spot.spotAccount, parent.user.accountID,  false, parent.activity.isTeleported, parent.activity.isLocal, parent.message, true, false, "","", false, "", false, false, parent.user.accountID, parent.user.nickName, parent.amountNano, sendResponse.hash, parent.person.account, parent.person.nickName, System.currentTimeMillis() / 1000.0, false,false,false, "", "", "", "");

            // The message is added only through addSpotMessage, not through addSpotMessageAll as
            // in the donation path.
            parent.activity.fb.addSpotMessage(message)

        } else {
            parent.activity.findViewById<TextView>(R.id.spothub_infolabel).text =
                "Send failed with error " + sendResponse.error
        }
    }
}
