/*
 * Handles the result of a spot donation. When the send succeeded it builds a Transaction and an
 * Activity, stores both through activity.fb, then posts a chat message to the spot's modroom
 * carrying the amount and transaction hash. When it failed, the error goes to the modroom info
 * label. Every value comes from the DonationAuthCallback that created this object, plus the hash
 * in the response.
 */
package com.obneren.WeNanoLight

import android.widget.TextView
import com.obneren.WeNanoLight.Helpers.SendResponse
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.Transaction
import java.util.UUID

class DonationSendCallback(private val authCallback: DonationAuthCallback) :
    ((SendResponse) -> Unit) {
    override fun invoke(sendResponse: SendResponse) {
        if (sendResponse.sent) {
            val txHash = sendResponse.hash
            // Whole seconds since the epoch via integer division; the Transaction and the Activity
            // share this value.
            val timestamp = System.currentTimeMillis() / 1000

            // The user's account ID is passed twice and the amount stays a Double; the note is the
            // fixed "Thank you!", while the typed message goes only into the chat message below.
            val transaction = Transaction(authCallback.user.accountID,
                txHash,
                false,
                true,
                authCallback.user.accountID,
                authCallback.activity.spotAnnotation.spot.spotAccount,
                authCallback.user.nickName,
                authCallback.activity.spotAnnotation.spot.title,
                authCallback.amountNano,
                "Thank you!",
                timestamp.toDouble(),
                "",
                "send",
                "Spot",
                false)

            // The ID joins transaction hash and account ID, e.g. hash "H1" and account "A1" give
            // "H1A1"; the amount text becomes e.g. "-0.5 Nano".
            val activity = com.obneren.WeNanoLight.Models.Activity(txHash + authCallback.user.accountID,
                "",
                authCallback.user.accountID,
                "spot",
                authCallback.user.accountID,
                authCallback.activity.spotAnnotation.spot.spotAccount,
                "Donated to ${authCallback.activity.spotAnnotation.spot.title} Spot",
                "Thank you!",
                "-" + authCallback.amountNano + " Nano",
                timestamp.toDouble(),
                false,
                false,
                true,"Donated ${authCallback.amountNano} Nano to ${authCallback.activity.spotAnnotation.spot.title} Spot",
                "",
                "")

            // The records are stored before the chat message is created and posted.
            authCallback.activity.fb.addTransactionToDB(transaction)
            authCallback.activity.fb.addActivityToDB(activity)

            // A random UUID serves as the message ID, and the timestamp here is fractional seconds
            // (division by 1000.0), unlike the whole-second value above.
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
                authCallback.activity.spotAnnotation.spot.spotAccount,
                authCallback.activity.spotAnnotation.spot.title,
                System.currentTimeMillis() / 1000.0,
                false,
                false,
                false,
                "asset",
                "activeSpot",
                "",
                "",
                )

            // The message is posted only on the success path, so a failed donation leaves no chat
            // entry.
            authCallback.activity.fb.addModchatMessage(thanksMessage)
        } else {
            authCallback.activity.findViewById<TextView>(R.id.modroom_infolabel).text =
                "Donation failed with error ${sendResponse.error}"
        }
    }
}
