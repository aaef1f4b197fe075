/*
 * Third stage of the teleport chain, run with the result of sending the teleport payment to the
 * spot account. On success it sends any developer share and records a transaction, an activity
 * entry and a spot message. It then puts the activity into teleported mode and checks chat
 * availability. On failure it shows the error and enables the teleport button again. Every value
 * is reached through parent.parent, the TeleportAuthCallback that started the chain.
 */
package com.obneren.WeNanoLight

import android.widget.TextView
import com.rotilho.jnano.commons.NanoKeys
import com.obneren.WeNanoLight.Helpers.SendResponse
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.Transaction
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID

class SendResponseCallback(val parent: TeleportResponseCallback) : (SendResponse) -> Unit{
    override fun invoke(sendResponse: SendResponse) {
        if(sendResponse.sent){
            // Send the developer share of the teleport, if any
            if(parent.parent.teleportDev.element > 0){
                // The share is cut to 4 decimals rounding down (0.123456 becomes 0.1234) and
                // signed with key index 0 of the seed. Its result goes to SendResponseIgnorer, so
                // a failed share send does not stop the records below.
                parent.parent.activity.transactionHelper.send(parent.parent.user.accountID,"nano_3wenanohnrowkhich3ushzx9h7o9jq1dr5s8gfn1o1exo9qykirhwtu3d73k",BigDecimal(parent.parent.teleportDev.element.toString()).setScale(4, RoundingMode.DOWN), NanoKeys.createPrivateKey(parent.parent.seed, 0), SendResponseIgnorer)
            }
            val hash = sendResponse.hash
            parent.parent.activity.fb.addTransactionToDB(Transaction(parent.parent.user.accountID, hash, false, true, parent.parent.user.accountID, parent.parent.activity.spotAnnotation.spot.spotAccount, parent.parent.user.nickName, parent.parent.activity.spotAnnotation.spot.title, parent.parent.amount, "Teleported to ${parent.parent.activity.spotAnnotation.spot.title} Spot", System.currentTimeMillis()/1000.0, "", "send", "spot", false))
            // The activity id is the send hash with the user's account ID appended.
            parent.parent.activity.fb.addActivityToDB(Activity(hash+parent.parent.user.accountID, "", parent.parent.user.accountID, "spot", parent.parent.user.accountID, parent.parent.activity.spotAnnotation.spot.spotAccount, "Teleported to ${parent.parent.activity.spotAnnotation.spot.title} Spot", "Lasts for 1 week!", "-${parent.parent.amount} Nano", System.currentTimeMillis()/1000.0, false, false, true, "Sent ${parent.parent.amount} Nano to ${parent.parent.activity.spotAnnotation.spot.title} Spot", "", ""))
            val uuid = UUID.randomUUID().toString()
            // A random UUID identifies the message, which is written through both addSpotMessage
            // and addSpotMessageAll.
            val message = SpotMessage(uuid, parent.parent.activity.spotAnnotation.spot.spotAccount, parent.parent.user.accountID, false, true, parent.parent.activity.isLocal, parent.parent.message, true, false, "", "", false, "", false, false, parent.parent.user.accountID, parent.parent.user.nickName, parent.parent.amount, hash, parent.parent.activity.spotAnnotation.spot.spotAccount, parent.parent.activity.spotAnnotation.spot.title, System.currentTimeMillis()/1000.0, false, false, false, "asset", "activeSpot", "", "")
            parent.parent.activity.fb.addSpotMessage(message)
            parent.parent.activity.fb.addSpotMessageAll(message, parent.parent.activity.spotAnnotation.spot.title)
            // toggleSubscription is called only while spotChatSubscription is null, so an existing
            // subscription is left as it is.
            if(parent.parent.activity.spotChatSubscription == null){
                parent.parent.activity.toggleSubscription()
            }
            parent.parent.activity.isTeleported = true
            parent.parent.activity.teleportToggle(true)
            // ChatAvailabilityCallback runs checkChatAvailability once this status check reports
            // true.
            parent.parent.activity.checkUserStatus(ChatAvailabilityCallback(this))
        }else{
            (parent.parent.activity.findViewById(R.id.spothub_infolabel) as TextView).text = "Send failed with error ${sendResponse.error}"
            (parent.parent.activity.findViewById(R.id.spothub_teleport_btn) as TextView).isEnabled = true
        }
    }
}
