/*
 * Sets the ban option label in the handler's view to the action opposite the current state. A
 * banned user is offered the removal of the ban, and anyone else is offered a ban.
 */
package com.obneren.WeNanoLight

import android.widget.TextView

class BanLabelUpdater(private val handler: ModroomBanSubscriberHandler): (Boolean) -> Unit {
        override fun invoke(isBanned: Boolean) {
            if (isBanned) {
                val txtban = handler.view.findViewById<TextView>(R.id.popup_useradm_ban_text)
                txtban.text = "remove ban"
            } else {
                val txtban = handler.view.findViewById<TextView>(R.id.popup_useradm_ban_text)
                txtban.text = "ban user"
            }
        }
    }
