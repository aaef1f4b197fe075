/*
 * Resets five other mod room buttons to the plain green background, gives the tapped view the
 * lighter highlight, then requests the spot's moderators, handing the result to a
 * ModeratorsLoadedCallback bound to the same activity instead of an inline lambda.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.ImageView

/**
 * Highlights the moderators tab of the mod room and loads the spot's moderators through
 * ModeratorsLoadedCallback.
 */
class ModeratorsClickListener(val activity: SpothubModroomActivity): View.OnClickListener {
    override fun onClick(view: View) {

        // The viewmods button is not in this reset list, so its background changes here only when
        // it is the tapped view.
        val viewMembersBtn = activity.findViewById<ImageView>(R.id.modroom_viewmembers_btn)
        viewMembersBtn.background = activity.getDrawable(R.color.LT_buttonGreen)
        val allSubscribersBtn = activity.findViewById<ImageView>(R.id.modroom_allsubscribers_btn)
        allSubscribersBtn.background = activity.getDrawable(R.color.LT_buttonGreen)
        val viewBansBtn = activity.findViewById<ImageView>(R.id.modroom_viewbans_btn)
        viewBansBtn.background = activity.getDrawable(R.color.LT_buttonGreen)
        val verifiedUserBtn = activity.findViewById<ImageView>(R.id.modroom_bottom_verifieduser_btn)
        verifiedUserBtn.background = activity.getDrawable(R.color.LT_buttonGreen)
        val verificationRequestsBtn = activity.findViewById<ImageView>(R.id.modroom_bottom_verificationrequests_btn)
        verificationRequestsBtn.background = activity.getDrawable(R.color.LT_buttonGreen)
        view.background = activity.getDrawable(R.color.light_green_edit_text_color)
        activity.fb.getAllModerators(activity.spotAnnotation.spot, ModeratorsLoadedCallback(activity))
    }
}
