/*
 * Toggles a person's membership of the activity's current spot on click, then updates the popup's
 * member label and records an Activity. The click starts checkIsMember, and the toggle happens
 * only inside its callback. The Boolean that callback receives therefore decides the direction
 * passed to toggleMembership and also which label and message follow. Each click asks for the
 * state afresh, so the label text plays no part in the choice.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.TextView
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.User
import java.util.UUID

internal class MembershipToggleClickListener(
    private val charityhubActivity: CharityhubActivity,
    private val person: Person,
    private val popupView: View,
    private val user: User
) : View.OnClickListener {
    override fun onClick(view: View) {
        charityhubActivity.fb.checkIsMember(charityhubActivity.spotAnnotation.spot, person) { isMem ->
            charityhubActivity.fb.toggleMembership(charityhubActivity.spotAnnotation.spot, person, !isMem, false, 0.0)

            // Generate UUID only once
            val uuid = UUID.randomUUID().toString()
            // Declared without a value so that each branch assigns it exactly once; Kotlin
            // requires a val to be set on every path before use.
            val activity: Activity

            // Not a member before the toggle: the label now offers removal, and the Activity tells
            // the person they were added.
            if (!isMem) {
                popupView.findViewById<TextView>(R.id.popup_useradm_member_text).text = "remove as member"
                activity = Activity(
                    uuid,
                    "",
                    person.account,
                    "light",
                    user.accountID,
                    person.account,
                    "Became member of " + charityhubActivity.spotAnnotation.spot.title,
                    user.nickName + " added you as a member",
                    "",
                    (System.currentTimeMillis() / 1000.0),
                    false,
                    false,
                    true,
                    user.nickName + " made you member at " + charityhubActivity.spotAnnotation.spot.title + " Spot",
                    "",
                    ""
                )
                charityhubActivity.fb.addActivityToDB(activity)
            } else {
                popupView.findViewById<TextView>(R.id.popup_useradm_member_text).text = "add as member"
                activity = Activity(
                    uuid,
                    "",
                    person.account,
                    "light",
                    user.accountID,
                    person.account,
                    charityhubActivity.spotAnnotation.spot.title + " membership ended",
                    user.nickName + " removed you as a member",
                    "",
                    (System.currentTimeMillis() / 1000.0),
                    false,
                    false,
                    true,
                    user.nickName + " removed you as member at " + charityhubActivity.spotAnnotation.spot.title + " Spot",
                    "",
                    ""
                )
                charityhubActivity.fb.addActivityToDB(activity)
            }
        }
    }
}
