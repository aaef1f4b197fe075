/*
 * Toggles a person's moderator role on the activity's current spot on click and records the change
 * as an Activity. The click asks isModerator first. Inside its callback, true leads to
 * removeModerator and false to addModerator. The popup's moderator label is then switched to the
 * opposite action, and addActivityToDB receives the matching Activity. Both Activities share the
 * same title text and differ only in their message lines.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.TextView
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.User
import java.util.UUID

internal class ModeratorToggleClickListener(
    private val charityhubActivity: CharityhubActivity,
    private val person: Person,
    private val popupView: View,
    private val user: User
) : View.OnClickListener {
    override fun onClick(view: View) {
        charityhubActivity.fb.isModerator(charityhubActivity.spotAnnotation.spot, person) { isMod ->
            // Generate UUID once for both branches
            val uuid = UUID.randomUUID().toString()

            // No result from removeModerator or addModerator is checked before the label changes.
            if (isMod) {
                charityhubActivity.fb.removeModerator(charityhubActivity.spotAnnotation.spot, person)
                popupView.findViewById<TextView>(R.id.popup_useradm_moderator_text).text = "add as moderator"
                // The timestamp is the current time in seconds as a Double, so 2500 ms gives 2.5.
                val activity = Activity(uuid, "", person.account, "light", user.accountID, person.account, charityhubActivity.spotAnnotation.spot.title + " Spot moderator change", user.nickName + " removed you as moderator", "", (System.currentTimeMillis() / 1000.0), false, false, true, user.nickName + " removed you as moderator at " + charityhubActivity.spotAnnotation.spot.title + " Spot", "", "")
                charityhubActivity.fb.addActivityToDB(activity)
            } else {
                charityhubActivity.fb.addModerator(charityhubActivity.spotAnnotation.spot, person)
                popupView.findViewById<TextView>(R.id.popup_useradm_moderator_text).text = "remove as moderator"
                val activity = Activity(uuid, "", person.account, "light", user.accountID, person.account, charityhubActivity.spotAnnotation.spot.title + " Spot moderator change", user.nickName + " added you as moderator", "", (System.currentTimeMillis() / 1000.0), false, false, true, user.nickName + " added you as moderator at " + charityhubActivity.spotAnnotation.spot.title + " Spot", "", "")
                charityhubActivity.fb.addActivityToDB(activity)
            }
        }
    }
}
