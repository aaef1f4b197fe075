/*
 * Receives the membership state that MembershipClickListener's check reads and flips it through
 * fb.toggleMembership. It then relabels the popup option to the next possible action and writes an
 * Activity record naming the acting user and the person. The activity, person, view and acting
 * user all come from the listener, so those fields must still be usable when the check answers.
 */
package com.obneren.WeNanoLight

import android.widget.TextView
import com.obneren.WeNanoLight.Models.Activity
import java.util.UUID

class MembershipToggleHandler(private val listener: MembershipClickListener) :
        (Boolean) -> Unit {
        override fun invoke(isMember: Boolean) {
            // Passes the inverse of the state just read, so a member is removed and a non-member
            // is added. The last two arguments are the same in both cases.
            listener.activity.fb.toggleMembership(listener.activity.spotAnnotation.spot,
                listener.person, !isMember, false, 0.0)
            // One random id serves whichever record is built below.
            val activityid: String = UUID.randomUUID().toString()
            // isMember is the state before the toggle, so the label now offers the reverse. For
            // example, a member who was just removed sees "add as member".
            if (isMember) {
                val txtmember = listener.view.findViewById<TextView>(R.id.popup_useradm_member_text)
                txtmember.text = "add as member"
                // The timestamp is seconds as a Double, so 1500 ms becomes 1.5. person.account
                // fills two of the fields.
                val spotActivity = Activity(
                    activityid,
                    "",
                    listener.person.account,
                    "light",
                    listener.user.accountID,
                    listener.person.account,
                    listener.activity.spotAnnotation.spot.title + " membership ended",
                    listener.user.nickName + " removed you as a member",
                    "",
                    System.currentTimeMillis() / 1000.0,
                    false,
                    false,
                    true,
                    listener.user.nickName + " removed you as member at " + listener.activity.spotAnnotation.spot.title + " Spot",
                    "",
                    ""
                )
                listener.activity.fb.addActivityToDB(spotActivity)
            } else {
                val txtmember = listener.view.findViewById<TextView>(R.id.popup_useradm_member_text)
                txtmember.text = "remove as member"
                val spotActivity = Activity(
                    activityid,
                    "",
                    listener.person.account,
                    "light",
                    listener.user.accountID,
                    listener.person.account,
                    "Became member of " + listener.activity.spotAnnotation.spot.title,
                    listener.user.nickName + " added you as a member",
                    "",
                    System.currentTimeMillis() / 1000.0,
                    false,
                    false,
                    true,
                    listener.user.nickName + " made you member at " + listener.activity.spotAnnotation.spot.title + " Spot",
                    "",
                    ""
                )
                listener.activity.fb.addActivityToDB(spotActivity)
            }
        }
    }
