package com.obneren.WeNanoLight

import android.widget.TextView
import com.obneren.WeNanoLight.Helpers.SendResponse
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.Transaction
import java.util.UUID

/**
 * Handles the result of a donation send. On success it records a transaction, an activity, a spot
 * message and a charity donation, all carrying parent.amountNano and response.hash.
 */
internal class DonationResultHandler (val parent: DonationAuthHandler) : (SendResponse) -> Unit {

    override fun invoke(response: SendResponse) {
        // Transaction and Activity take whole seconds from integer division, while the SpotMessage
        // below takes fractional seconds by dividing by 1000.0. The Activity ID is the send hash
        // joined with the sender account, so each sender gets a different ID for the same hash.
        if (response.sent) {
            // build transaction
            val newTransaction = Transaction(parent.user.accountID,
                response.hash,
                false,
                true,
                parent.user.accountID,
                parent.activity.spotAnnotation.spot.spotAccount,
                parent.user.nickName,
                parent.activity.charity.title,
                parent.amountNano,
                "Thank you!",
                System.currentTimeMillis() / 1000.0,
                "",
                "send",
                "charity",
                false)

            // build activity for your history
            val newActivity = Activity(response.hash+parent.user.accountID,
                "",
                parent.user.accountID,
                "charity",
                parent.user.accountID,
                parent.activity.spotAnnotation.spot.spotAccount,
                "Donated to " + parent.activity.charity.title + " Charity",
                "Thank you!",
                "-"+parent.amountNano.toString() + " Nano",
                System.currentTimeMillis() / 1000.0,
                false,
                false,
                true,
                "Donated " + parent.amountNano.toString() + " Nano to " + parent.activity.charity.title + " Charity",
                "",
                "")

            // log both within the DB
            parent.activity.fb.addTransactionToDB(newTransaction)
            // None of these writes is checked here, so the spot message and the charity entry are
            // still submitted whatever these writes do.
            parent.activity.fb.addActivityToDB(newActivity)

            // build spotMessage for the spot itself
            val message = SpotMessage(UUID.randomUUID().toString(), // messageID
                parent.activity.spotAnnotation.spot.spotAccount,    // spot account
                parent.user.accountID,                                   // author account
                false,                                              // am I author?
                true,                                               // am I account owner?
                false,                                              // is in-app Tree?
                parent.message,                                     // message
                true,                                               // nanoTipVisibility
                false,                                              // canTreeBeDeleted
                "",                                                 // treeAddressURL
                "",                                                 // treeTransactionURL
                false,                                              // am I user in communication?
                "",                                                 // messageIDref
                false,                                              // am I recipient?
                true,                                               // was nanoTipMessage?
                parent.user.accountID,                                   // userAccount
                parent.user.nickName,                                    // nickName
                parent.amountNano,                                       // nanoTipAmount
                response.hash,                                           // nanoTipHash
                parent.activity.spotAnnotation.spot.spotAccount,    // nanoTipRecipient
                parent.activity.charity.title,                      // nickname of tip recipient = charity title
                System.currentTimeMillis() / 1000.0,                // timestamp
                false,                                              // is comment?
                false,                                              // was userAddressChange?
                false,                                              // was userNameChange?
                "asset",                                            // messageType
                "activeSpot",                                       // Broadcasting or active?
                "",
                "",
                )

            // submit the spotMessage to the chat of that spot in the DB
            parent.activity.fb.addSpotMessage(message)
            // Both calls get the same SpotMessage object, so both copies share one random
            // messageID.
            parent.activity.fb.addSpotMessageAll(message, parent.activity.spotAnnotation.spot.title)

            // add donation in the charity node
            parent.activity.fb.addDonationToCharity(parent.activity.spotAnnotation.spot,
                parent.activity.charity,
                parent.user.person,
                parent.amountNano,
                SendDonationStatusHandler(this))

        } else {
            // SendDonationStatusHandler is reached only through the success path, so on failure
            // only this label changes.
            val infoLabel = parent.activity.findViewById<TextView>(R.id.charityhub_infolabel)
            infoLabel.text = "Donation failed with error " + response.error
        }
    }
}
