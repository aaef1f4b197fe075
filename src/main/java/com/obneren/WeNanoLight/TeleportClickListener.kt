/*
 * On a teleport tap, looks up the signed-in user's account through nodeRequest and passes the
 * current teleportPrice to TeleportBalanceCallback; nothing happens without a user or a price.
 */
package com.obneren.WeNanoLight

import android.view.View
import com.obneren.WeNanoLight.Models.UserManager

internal class TeleportClickListener(val outer: SpothubActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val user = UserManager.user
        if (user != null) {
            val amount = outer.teleportPrice
            if (amount != null) {
                outer.nodeRequest.accountInfo(
                    user.accountID, TeleportBalanceCallback(
                        this, amount
                    )
                )
            }
        }
    }
}
