/*
 * Toggles a subscriber's ban on the current spot: given the looked-up subscriber, it asks whether
 * they are banned, then flips that state, relabels the popup button and writes a notification
 * activity for the affected person. The nested callback closes over the click listener and the id
 * passed in, so every value it uses comes from the original click.
 */
package com.obneren.WeNanoLight

import android.widget.TextView
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.spotSubscriber

class AdminBanSubscriberCallback(private val listener: AdminBanClickListener, private val uuid: String):
    Function1<spotSubscriber?, Unit> {
    override fun invoke(spotSubscriber: spotSubscriber?) {
        // A null lookup result ends here, and nothing is changed or shown.
        if (spotSubscriber != null) {
            class AdminBanToggleCallback(private val spotSubscriber: spotSubscriber):
                Function1<Boolean, Unit> {
                override fun invoke(isBanned: Boolean) {
                    // Already banned means this click unbans, so the button then offers banning
                    // again.
                    if (isBanned) {
                        listener.activity.fb.unbanUser(listener.activity.spotAnnotation.spot, spotSubscriber)
                        listener.view.findViewById<TextView>(R.id.popup_useradm_ban_text).text = "ban user"
                        val activityAdded = Activity(uuid,"",listener.person.account,"light",listener.user.accountID,listener.person.account,"Unbanned from ${listener.activity.spotAnnotation.spot.title} Spot",listener.user.nickName+" removed your ban","",
                            System.currentTimeMillis()/1000.0,false,false,true,listener.user.nickName+" removed your ban at ${listener.activity.spotAnnotation.spot.title} Spot","","")
                        listener.activity.fb.addActivityToDB(activityAdded)
                    } else {
                        // Not banned, so ban now, and the button offers removing the ban.
                        listener.activity.fb.banUser(listener.activity.spotAnnotation.spot, spotSubscriber)
                        listener.view.findViewById<TextView>(R.id.popup_useradm_ban_text).text = "remove ban"
                        val activityAdded = Activity(uuid,"",listener.person.account,"light",listener.user.accountID,listener.person.account,"Banned from ${listener.activity.spotAnnotation.spot.title} Spot",listener.user.nickName+" banned you from this Spot","",
                            System.currentTimeMillis()/1000.0,false,false,true,listener.user.nickName+" banned you from ${listener.activity.spotAnnotation.spot.title} Spot","","")
                        listener.activity.fb.addActivityToDB(activityAdded)
                    }
                }
            }

            // The toggle runs only after isbanned reports the current state.
            listener.activity.fb.isbanned(listener.activity.spotAnnotation.spot, spotSubscriber, AdminBanToggleCallback(spotSubscriber))

        }
    }
}
