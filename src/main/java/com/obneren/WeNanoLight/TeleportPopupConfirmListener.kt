/*
 * Confirm button of the teleport popup. It fetches the current user's account info and passes the
 * teleport price to TeleportInfoCallback for the balance check.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow

import com.obneren.WeNanoLight.Models.UserManager

class TeleportPopupConfirmListener(val activity: SpothubActivity, private val popupWindow: PopupWindow): View.OnClickListener {

    override fun onClick(p0: View?) {
        //check balance > teleportprice
        UserManager.user?.let { user ->
            activity.teleportPrice?.let { teleportPrice ->
                activity.nodeRequest.accountInfo(user.accountID, TeleportInfoCallback(activity, popupWindow, teleportPrice))
            }
        }
    }


}
