/*
 * Flips a person's moderator role in a spot once it is told whether they already hold it. It
 * reaches the activity, the person, the acting user and the popup view through the
 * ModeratorClickListener it was built with. It calls removeModerator or addModerator, relabels the
 * popup for the next action, and stores an Activity notice for the person that names the acting
 * user and the spot.
 */
package com.obneren.WeNanoLight

import android.widget.TextView
import com.obneren.WeNanoLight.Models.Activity
import java.util.UUID

class ModroomModeratorToggleHandler(private val listener: ModeratorClickListener) :
    (Boolean) -> Unit {
    override fun invoke(isModerator: Boolean) {
        // One random ID is made per invocation and is shared by whichever notice the branch
        // writes.
        val activityid: String = UUID.randomUUID().toString()
        // True means the role is taken away, and the label then offers to add it back; false
        // grants the role and the label then offers removal.
        if (isModerator) {
            listener.activity.fb.removeModerator(listener.activity.spotAnnotation.spot,listener.person)
            val txtmoderator = listener.view.findViewById<TextView>(R.id.popup_useradm_moderator_text)
            txtmoderator.text = "add as moderator"
            // The time is seconds since the epoch as a Double; for example, 2500 ms becomes 2.5.
            val spotActivity= Activity(
                activityid,
                "",
                listener.person.account,
                "light",
                listener.user.accountID,
                listener.person.account,
                listener.activity.spotAnnotation.spot.title + " Spot moderator change",
                listener.user.nickName + " removed you as moderator",
                "",
                System.currentTimeMillis() / 1000.0,
                false,
                false,
                true,
                listener.user.nickName + " removed you as moderator at " + listener.activity.spotAnnotation.spot.title + " Spot",
                "",
                ""
            )
            listener.activity.fb.addActivityToDB(spotActivity)

        } else {
            // This path mirrors the removal path: the title is the same, and only the message and
            // the longer text say "added".
            listener.activity.fb.addModerator(listener.activity.spotAnnotation.spot, listener.person)
            val txtmoderator = listener.view.findViewById<TextView>(R.id.popup_useradm_moderator_text)
            txtmoderator.text = "remove as moderator"
            val spotActivity= Activity(
                activityid,
                "",
                listener.person.account,
                "light",
                listener.user.accountID,
                listener.person.account,
                listener.activity.spotAnnotation.spot.title + " Spot moderator change",
                listener.user.nickName + " added you as moderator",
                "",
                System.currentTimeMillis() / 1000.0,
                false,
                false,
                true,
                listener.user.nickName + " added you as moderator at " + listener.activity.spotAnnotation.spot.title + " Spot",
                "",
                ""
            )
            listener.activity.fb.addActivityToDB(spotActivity)
        }
    }
}
