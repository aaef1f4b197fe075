/*
 * Sets the ban label in the SubscriberBanHandler's popup from a ban check: "remove ban" when
 * banned, "ban user" otherwise.
 */
package com.obneren.WeNanoLight

import android.widget.TextView

class BanStateHandler(private val listener:SubscriberBanHandler): (Boolean) -> Unit {
    override fun invoke(isBanned: Boolean) {
        if (isBanned) {
            listener.popupView.findViewById<TextView>(R.id.popup_useradm_ban_text).text = "remove ban"
        } else {
            listener.popupView.findViewById<TextView>(R.id.popup_useradm_ban_text).text = "ban user"
        }
    }

}
