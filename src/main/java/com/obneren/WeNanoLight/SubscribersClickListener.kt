/*
 * Handles the subscribers tab: it resets the members, mods, bans, verified-user and
 * verification-requests buttons, highlights the clicked view, and fills the activity's user list
 * from fb's subscriber query for the current spot.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.ImageView

class SubscribersClickListener(
    private val activity: SpothubModroomActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.findViewById<ImageView>(R.id.modroom_viewmembers_btn).background = activity.getDrawable(R.color.LT_buttonGreen)
        activity.findViewById<ImageView>(R.id.modroom_viewmods_btn).background = activity.getDrawable(R.color.LT_buttonGreen)
        activity.findViewById<ImageView>(R.id.modroom_viewbans_btn).background = activity.getDrawable(R.color.LT_buttonGreen)
        activity.findViewById<ImageView>(R.id.modroom_bottom_verifieduser_btn).background = activity.getDrawable(R.color.LT_buttonGreen)
        activity.findViewById<ImageView>(R.id.modroom_bottom_verificationrequests_btn).background = activity.getDrawable(R.color.LT_buttonGreen)
        view.background = activity.getDrawable(R.color.light_green_edit_text_color)
        // Each click sends a new getAllSubscribers request, and the list the callback receives
        // replaces spotUsers in full before updateSpotUsers redraws.
        activity.fb.getAllSubscribers(activity.spotAnnotation.spot){ subscribers->
            activity.spotUsers = subscribers
            activity.updateSpotUsers()
        }
    }
}
