/*
 * Handles the outcome of a donation send. On success it builds a Transaction and a sender Activity
 * record and stores both through the activity's fb helper. It then posts one SpotMessage carrying
 * the user's message, the amount and the send hash through both addSpotMessage and
 * addSpotMessageAll. On failure it shows the error in the info label. All timestamps are seconds
 * since the epoch as a Double, so 1500 ms becomes 1.5.
 */
package com.obneren.WeNanoLight

import android.widget.TextView
import com.obneren.WeNanoLight.Helpers.SendResponse
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.Transaction
import java.util.UUID

class SendDonationResultHandler(private val parent: SendDonationAuthHandler): (SendResponse) -> Unit {
    override fun invoke(sendResponse: SendResponse) {
        if (sendResponse.sent) {
            // The memo is fixed to "Thank you!" and the type is "Spot". The user's own message
            // goes only into the spot message below.
            val trx = Transaction(
                parent.user.accountID,
                sendResponse.hash,
                false,
                true,
                parent.user.accountID,
                parent.activity.spotAnnotation.spot.spotAccount,
                parent.user.nickName,
                parent.activity.spotAnnotation.spot.title,
                parent.amountNano,
                "Thank you!",
                System.currentTimeMillis() / 1000.0,
                "",
                "send",
                "Spot",
                false
            )
            // Create local activity for sender
            val activity = Activity(
                sendResponse.hash + parent.user.accountID, "", parent.user.accountID, "spot",
                parent.user.accountID,
                parent.activity.spotAnnotation.spot.spotAccount,
                "Donated to " + parent.activity.spotAnnotation.spot.title + " Spot",
                "Thank you!",
                "-" + parent.amountNano + " Nano",
                System.currentTimeMillis() / 1000.0,
                false,
                false,
                true,
                "Donated " + parent.amountNano + " Nano to " + parent.activity.spotAnnotation.spot.title + " Spot",
                "",
                ""
            )

            // The activity record's ID is the send hash followed by the sender's account ID. Its
            // amount text embeds the Double as printed, so 0.5 gives "-0.5 Nano".
            parent.activity.fb.addTransactionToDB(trx)
            parent.activity.fb.addActivityToDB(activity)

            // A random UUID names each message. The spot's account and title fill the counterpart
            // fields, and the message carries the "asset" and "activeSpot" tags.
            val message = SpotMessage(UUID.randomUUID().toString(), parent.activity.spotAnnotation.spot.spotAccount, parent.user.accountID,  false, parent.activity.isTeleported, parent.activity.isLocal, parent.message, true, false, "","", false, "", false, false, parent.user.accountID, parent.user.nickName, parent.amountNano, sendResponse.hash, parent.activity.spotAnnotation.spot.spotAccount, parent.activity.spotAnnotation.spot.title, System.currentTimeMillis() / 1000.0, false,false,false, "asset", "activeSpot", "", "");

            parent.activity.fb.addSpotMessage(message)
            // The same message object is also posted with the spot title through
            // addSpotMessageAll.
            parent.activity.fb.addSpotMessageAll(message, parent.activity.spotAnnotation.spot.title)
        } else {
            // The error from the send response is appended as is.
            parent.activity.findViewById<TextView>(R.id.spothub_infolabel).text =
                "Donation failed with error " + sendResponse.error
        }
    }
}
