/*
 * Handles a tap on a spot message: it stores the message on the activity and starts exactly one
 * fetch for what the message points to. The checks run in order: media first, then market item,
 * then the person on the other side of the conversation, whose handler opens their profile.
 */
package com.obneren.WeNanoLight

import android.util.Log
import com.google.firebase.storage.StorageReference
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.User

class SpotMessageClickListener (
    val activity:SpothubActivity,
    val storageRef: StorageReference,
    val user: User
): (SpotMessage) -> Unit {

    override fun invoke(message: SpotMessage) {
        Log.d("SpotMessage Clicked", message.senderUserName)
        activity.spotMessage = message


        // A message flagged as both isMedia and isMarketItem is treated only as media.
        if (message.isMedia){
            activity.fb.getSpotMedia(activity.spotAnnotation.spot, message.mediaID, SpotMediaLoadedHandler(this))
        }
        else if (message.isMarketItem){
            activity.fb.getMarketItem(message.marketItemID,
                MarketItemLoadedHandler( this))
        }
        else if (activity.spotAnnotation.spot.spotAccount == message.sender){
            //the message was sent by the spot account, so the account to open is the receiver
            activity.fb.getPersonFromDB(message.receiverAccount, ReceiverPersonHandler( this))
        }
        else {
            activity.fb.getPersonFromDB(message.sender, SenderPersonHandler( this))
        }
    }
}
