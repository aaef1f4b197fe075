/*
 * Flips a person's moderator status on the current spot, using the isModerator answer that
 * fb.isModerator passes in. It then updates the popup label and stores a notification Activity for
 * that person. ModeratorButtonClickListener supplies the activity, person, popup view and acting
 * user. Both branches build the same Activity shape and differ only in wording.
 */
package com.obneren.WeNanoLight

import android.widget.TextView
import com.obneren.WeNanoLight.Models.Activity
import java.util.UUID

class ModeratorToggleHandler(private val listener:ModeratorButtonClickListener): (Boolean) -> Unit {

    override fun invoke(isModerator: Boolean) {
        // One random UUID becomes the new Activity's identifier, whichever branch runs.
        val uuid = UUID.randomUUID().toString()

        if (isModerator) {
            // No completion callback is passed, so the label below is set right after this call
            // returns, not after the write finishes.
            listener.activity.fb.removeModerator(listener.activity.spotAnnotation.spot, listener.person)
            listener.popupView.findViewById<TextView>(R.id.popup_useradm_moderator_text).text = "add as moderator"

            // The person's account is passed as both the third and the sixth argument, and the
            // acting user's accountID as the fifth. The timestamp is in seconds since the epoch,
            // as a Double.
            val newActivity = Activity(
                uuid,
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

            listener.activity.fb.addActivityToDB(newActivity)

        } else {
            // This branch mirrors the removal branch: it adds the person as moderator, so the
            // label now offers removal.
            listener.activity.fb.addModerator(listener.activity.spotAnnotation.spot, listener.person)
            listener.popupView.findViewById<TextView>(R.id.popup_useradm_moderator_text).text = "remove as moderator"

            val newActivity = Activity(
                uuid,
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

            listener.activity.fb.addActivityToDB(newActivity)
        }



    }
}
