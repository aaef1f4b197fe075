/*
 * Confirm button of the verification request popup. It builds a chat message with a new random ID
 * and adds it through addModchatMessage and addModchatMessageAll, the latter with the spot title.
 * It then files a payout verification request, whose callback re-runs the verification check.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow

import com.google.android.libraries.maps.model.LatLng
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.User

import java.util.UUID

class VerifyRequestPopupConfirmListener(private val activity: SpothubActivity, private val popupWindow: PopupWindow, private val user: User): View.OnClickListener {

    override fun onClick(p0: View?) {
        popupWindow.dismiss()
        val newuuid = UUID.randomUUID().toString()
        // The timestamp is seconds since the epoch as a Double, so milliseconds survive as the
        // fraction.
        val message = SpotMessage(newuuid,activity.spotAnnotation.spot.spotAccount, user.accountID, false,
            activity.isTeleported, activity.isLocal, "Requests to be verified for payouts" ,
            false, false, "", "", false, "",false, false,user.accountID,user.nickName,0.0,"","","",System.currentTimeMillis()/1000.0,
            false,false,false,"","","","")
        activity.fb.addModchatMessage(message)
        activity.fb.addModchatMessageAll(message, activity.spotAnnotation.spot.title)
        // Without a known current location, the request is sent with latitude and longitude 0.0.
        activity.fb.requestPayoutVerification(activity.spotAnnotation.spot, LatLng(WeNanoApp.currentLocationObject?.latitude ?: 0.0, WeNanoApp.currentLocationObject?.longitude ?: 0.0), false, "",false,
            VerifyRequestConfirmCallback(activity)
        )
    }


}
