package com.obneren.WeNanoLight

import android.widget.TextView
import com.obneren.WeNanoLight.Helpers.SendResponse
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.Transaction
import java.util.UUID

internal class PersonSendResultHandler (private val parent: PersonAuthHandler) : (SendResponse) -> Unit {

    /**
     * Records a direct send to a person. Unlike a donation, this writes no charity entry and no
     * all-spots copy, and the note is parent.message instead of "Thank you!".
     */
    override fun invoke(response: SendResponse) {
        // Timestamps are whole seconds here and fractional seconds in the SpotMessage. The
        // Activity ID is the hash plus the sender account.
        if (response.sent) {
            // build transaction
            val newTransaction = Transaction(parent.user.accountID,
                response.hash,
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
                false)

            // build activity for your history
            val newActivity = Activity(response.hash+parent.user.accountID,
                "",
                parent.user.accountID,
                "transaction",
                parent.user.accountID,
                parent.person.account,
                "Sent to " + parent.person.nickName,
                parent.message,
                "-"+parent.amountNano.toString() + " Nano",
                System.currentTimeMillis() / 1000.0,
                false,
                false,
                true,
                "Sent " + parent.amountNano.toString() + " Nano to " + parent.person.nickName,
                "",
                "")

            // log both within the DB
            parent.activity.fb.addTransactionToDB(newTransaction)
            // The message is posted to the current spot's chat even though the recipient is the
            // person. It is marked as not a nanoTip message, with an empty type.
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
                false,                                              // was nanoTipMessage?
                parent.user.accountID,                                   // userAccount
                parent.user.nickName,                                    // nickName
                parent.amountNano,                                       // nanoTipAmount
                response.hash,                                           // nanoTipHash
                parent.person.account,           // nanoTipRecipient
                parent.person.nickName,                       // nickname of tip recipient
                System.currentTimeMillis() / 1000.0,                // timestamp
                false,                                              // is comment?
                false,                                              // was userAddressChange?
                false,                                              // was userNameChange?
                "",                                                 // messageType
                "",                                       // Broadcasting or active?
                "",
                "",
                )

            // submit the spotMessage to the chat of that spot in the DB
            parent.activity.fb.addSpotMessage(message)

        } else {
            // On failure nothing is written, and response.error is appended to the label text
            // as-is.
            val infoLabel = parent.activity.findViewById<TextView>(R.id.charityhub_infolabel)
            infoLabel.text = "Send failed with error " + response.error
        }
    }
}
