/*
 * Toggles a spot ban for a person chosen in the moderator room popup. On click it looks up that
 * person's subscriber record for the spot, asks whether the subscriber is banned, then either bans
 * or unbans them. It then changes the popup label to offer the opposite action and stores an
 * Activity notice that tells the person what happened. Both steps run inside the two nested
 * callbacks, so they happen after onClick has returned.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.TextView
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.User
import java.util.UUID

class ModroomAdminPopupClickListener(private val activity: SpothubModroomActivity, private val person: Person, private val popupView:View, private val user: User) : View.OnClickListener {
    override fun onClick(p0: View?) {
        // One ID is made per click, before the lookups start, and is used by whichever single
        // notice the chosen branch writes.
        val activityID = UUID.randomUUID().toString()
        // When no subscriber comes back, nothing further happens: there is no ban check, no label
        // change and no notice.
        activity.fb.getSubscriber(activity.spotAnnotation.spot, person) { subscriber ->
            if (subscriber != null) {
                activity.fb.isbanned(activity.spotAnnotation.spot, subscriber) { isBanned ->
                    if (isBanned) {
                        // The label changes right after unbanUser is called, without waiting on
                        // any result from it, so the text already shows the next action: after an
                        // unban the button offers "ban user".
                        activity.fb.unbanUser(activity.spotAnnotation.spot, subscriber)
                        val popupText = popupView.findViewById<TextView>(R.id.popup_useradm_ban_text)
                        popupText.setText("ban user")
                        // The time field is seconds since the epoch as a Double with a fraction;
                        // for example, 5500 ms becomes 5.5.
                        val bannedActivity = Activity(
                            activityID,
                            "",
                            person.account,
                            "light",
                            user.accountID,
                            person.account,
                            "Unbanned from " + activity.spotAnnotation.spot.title + " Spot",
                            user.nickName + " removed your ban",
                            "",
                            System.currentTimeMillis() / 1000.0,
                            false,
                            false,
                            true,
                            user.nickName + " removed your ban at " + activity.spotAnnotation.spot.title + " Spot",
                            "",
                            ""
                        )
                        activity.fb.addActivityToDB(bannedActivity)
                    } else {
                        // This mirrors the unban branch: the subscriber is banned and the label
                        // then offers "remove ban".
                        activity.fb.banUser(activity.spotAnnotation.spot, subscriber)
                        val popupText = popupView.findViewById<TextView>(R.id.popup_useradm_ban_text)
                        popupText.setText("remove ban")
                        // The record has the same shape as the unban notice; only the title, the
                        // short message and the longer text differ.
                        val bannedActivity = Activity(
                            activityID,
                            "",
                            person.account,
                            "light",
                            user.accountID,
                            person.account,
                            "Banned from " + activity.spotAnnotation.spot.title + " Spot",
                            user.nickName + " banned you from this Spot",
                            "",
                            System.currentTimeMillis() / 1000.0,
                            false,
                            false,
                            true,
                            user.nickName + " banned you from " + activity.spotAnnotation.spot.title + " Spot",
                            "",
                            ""
                        )
                        activity.fb.addActivityToDB(bannedActivity)
                    }
                }
            }
        }
    }
}
