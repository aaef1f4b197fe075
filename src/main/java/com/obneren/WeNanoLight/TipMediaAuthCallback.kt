/*
 * Runs after PIN entry for tipping a media item. A correct PIN sends the amount from the user's
 * account to the media owner's account, signed with a key derived from the seed. A confirmed send
 * records a transaction, an activity entry and a spot message carrying the media ID and type. A
 * failed send or a wrong PIN only writes a message to the info label.
 */
package com.obneren.WeNanoLight

import android.widget.TextView

import com.rotilho.jnano.commons.NanoKeys
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.Transaction
import com.obneren.WeNanoLight.Models.User

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID

class TipMediaAuthCallback(val activity: SpothubActivity, val user: User, val spotMedia: SpotMedia, val amount: Double, val seed: ByteArray, val message: String): (Boolean) -> Unit {

    override fun invoke(pinCorrect: Boolean) {
        if(pinCorrect){
            // amount goes through its string form so BigDecimal gets the shown decimal rather than
            // the double's binary expansion. It is then cut to four places toward zero, e.g.
            // 1.23456 becomes 1.2345. The key is taken at index 0 of the seed.
            activity.transactionHelper.send(user.accountID, spotMedia.owner.account, BigDecimal(amount.toString()).setScale(4, RoundingMode.DOWN), NanoKeys.createPrivateKey(seed, 0)){ response ->
                if(response.sent){
                    val hash = response.hash
                    val newTransaction = Transaction(user.accountID, hash, false, true, user.accountID, spotMedia.owner.account, user.nickName, spotMedia.owner.nickName, amount, "Tipped to " + spotMedia.owner.nickName + " Media", (System.currentTimeMillis()/1000.0), "", "send", "spot", false)
                    // The activity ID joins the send hash and the sender's account.
                    val newActivity = Activity(hash + user.accountID, "", user.accountID, "spot", user.accountID, spotMedia.owner.account,"Tipped to " + spotMedia.owner.nickName + "'s content", "Thank You for tipping", "-" + activity.round(amount, 2) + " Nano", (System.currentTimeMillis()/1000.0), false, false, true, "Tipped " + activity.round(amount, 2) + " Nano to "+ spotMedia.owner.nickName + " content", "", "")
                    activity.fb.addTransactionToDB(newTransaction)
                    activity.fb.addActivityToDB(newActivity)
                    val chatID = UUID.randomUUID().toString()
                    val msg = SpotMessage(chatID, activity.spotAnnotation.spot.spotAccount, user.accountID, false, activity.isTeleported, activity.isLocal, message, true, true,  spotMedia.mediaType, spotMedia.ID,false, "", false, false, user.accountID, user.nickName, amount, hash, spotMedia.owner.account, spotMedia.owner.nickName, System.currentTimeMillis()/1000.0, false, false,false, "asset", "activeSpot", "", "")
                    activity.fb.addSpotMessage(msg)

                } else {
                    val infoLabel = activity.findViewById<TextView>(R.id.spothub_infolabel)
                    infoLabel.setText("Send failed with error " + response.error)
                }
            }
        } else {
            val infoLabel = activity.findViewById<TextView>(R.id.spothub_infolabel)
            infoLabel.setText("Authentication failed")
        }
    }
}
