/*
 * Toggles a subscriber's ban on the activity's current spot and records the change as an Activity.
 * On invoke it first asks isbanned for the current state. Inside the callback it calls unbanUser
 * or banUser, switches the popup's ban label to the opposite action, and passes an Activity to
 * addActivityToDB. The uuid comes from the constructor, so every Activity built by one instance
 * reuses that same id.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.TextView
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.spotSubscriber

internal class BanSubscriberListener(
    private val charityhubActivity: CharityhubActivity,
    private val person: Person,
    private val popupView: View,
    private val user: User,
    private val uuid: String
) : (spotSubscriber?) -> Unit {
    override fun invoke(subscriber: spotSubscriber?) {
        // A null subscriber does nothing at all: there is no lookup, no label change and no
        // Activity.
        if (subscriber != null) {
            charityhubActivity.fb.isbanned(charityhubActivity.spotAnnotation.spot, subscriber) { isBanned ->
                if (isBanned) {
                    charityhubActivity.fb.unbanUser(charityhubActivity.spotAnnotation.spot, subscriber)
                    popupView.findViewById<TextView>(R.id.popup_useradm_ban_text).text = "ban user"
                    // The timestamp is seconds as a Double and keeps the millisecond part, so 1500
                    // ms becomes 1.5.
                    val activity = Activity(uuid, "", person.account, "light", user.accountID, person.account, "Unbanned from " + charityhubActivity.spotAnnotation.spot.title + " Spot", user.nickName + " removed your ban", "", (System.currentTimeMillis() / 1000.0), false, false, true, user.nickName + " removed your ban at " + charityhubActivity.spotAnnotation.spot.title + " Spot", "", "")
                    charityhubActivity.fb.addActivityToDB(activity)
                } else {
                    charityhubActivity.fb.banUser(charityhubActivity.spotAnnotation.spot, subscriber)
                    popupView.findViewById<TextView>(R.id.popup_useradm_ban_text).text = "remove ban"
                    val activity = Activity(uuid, "", person.account, "light", user.accountID, person.account, "Banned from " + charityhubActivity.spotAnnotation.spot.title + " Spot", user.nickName + " banned you from this Spot", "", (System.currentTimeMillis() / 1000.0), false, false, true, user.nickName + " banned you from " + charityhubActivity.spotAnnotation.spot.title + " Spot", "", "")
                    charityhubActivity.fb.addActivityToDB(activity)
                }
            }
        }
    }
}
