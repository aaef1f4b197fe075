/*
 * Handles a tab click in the moderation room: it resets five other tab buttons to LT_buttonGreen,
 * marks the clicked view with the highlight colour, then asks fb for the spot's members and shows
 * them through the activity.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.ImageView

class MembersClickListener(
    private val activity: SpothubModroomActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.findViewById<ImageView>(R.id.modroom_allsubscribers_btn).background = activity.getDrawable(R.color.LT_buttonGreen)
        activity.findViewById<ImageView>(R.id.modroom_viewmods_btn).background = activity.getDrawable(R.color.LT_buttonGreen)
        activity.findViewById<ImageView>(R.id.modroom_viewbans_btn).background = activity.getDrawable(R.color.LT_buttonGreen)
        activity.findViewById<ImageView>(R.id.modroom_bottom_verifieduser_btn).background = activity.getDrawable(R.color.LT_buttonGreen)
        activity.findViewById<ImageView>(R.id.modroom_bottom_verificationrequests_btn).background = activity.getDrawable(R.color.LT_buttonGreen)
        view.background = activity.getDrawable(R.color.light_green_edit_text_color)
        activity.fb.getAllMembers(activity.spotAnnotation.spot){ members->
            activity.spotUsers = members
            activity.updateSpotUsers()
        }
    }
}
