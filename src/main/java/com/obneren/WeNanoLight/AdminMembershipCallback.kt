/*
 * Receives the current membership state from the click listener's check and inverts it: it toggles
 * membership on the spot, relabels the popup button to the opposite action and records a
 * notification activity for the person. The label and activity text follow the state from before
 * the toggle.
 */
package com.obneren.WeNanoLight

import android.widget.TextView
import com.obneren.WeNanoLight.Models.Activity
import java.util.UUID

class AdminMembershipCallback(private val listener: AdminMembershipClickListener):
    Function1<Boolean, Unit> {
    override fun invoke(isMember: Boolean) {
        // Passes the inverted state as the new membership; the last two arguments are fixed at
        // false and 0.0.
        listener.activity.fb.toggleMembership(listener.activity.spotAnnotation.spot, listener.person, !isMember, false, 0.0)
        val uuid = UUID.randomUUID().toString()
        // Was not a member, so they now are and the button offers removal.
        if (!isMember) {
            listener.view.findViewById<TextView>(R.id.popup_useradm_member_text).text = "remove as member"
            val activityAdded = Activity(uuid,"",listener.person.account,"light",listener.user.accountID,listener.person.account,"Became member of ${listener.activity.spotAnnotation.spot.title}",listener.user.nickName+" added you as a member","",
                System.currentTimeMillis()/1000.0,false,false,true,listener.user.nickName+" made you member at ${listener.activity.spotAnnotation.spot.title} Spot","","")
            listener.activity.fb.addActivityToDB(activityAdded)
        } else {
            listener.view.findViewById<TextView>(R.id.popup_useradm_member_text).text = "add as member"
            val activityAdded = Activity(uuid,"",listener.person.account,"light",listener.user.accountID,listener.person.account,listener.activity.spotAnnotation.spot.title+" membership ended",listener.user.nickName+" removed you as a member","",
                System.currentTimeMillis()/1000.0,false,false,true,listener.user.nickName+" removed you as member at ${listener.activity.spotAnnotation.spot.title} Spot","","")
            listener.activity.fb.addActivityToDB(activityAdded)
        }
    }
}
