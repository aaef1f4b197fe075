/*
 * Click handler for the verification-requests tab of the mod room. It resets five other tab
 * buttons (members, subscribers, mods, bans, verified user) to plain green, highlights the tapped
 * view, then loads the spot's verification requests into activity.spotUsers and calls
 * updateSpotUsers.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.ImageView

class VerificationRequestsClickListener(private val activity: SpothubModroomActivity): View.OnClickListener {
    override fun onClick(view: View) {

        val viewMembersBtn = activity.findViewById<ImageView>(R.id.modroom_viewmembers_btn)
        viewMembersBtn.background = activity.getDrawable(R.color.LT_buttonGreen)
        val allSubscribersBtn = activity.findViewById<ImageView>(R.id.modroom_allsubscribers_btn)
        allSubscribersBtn.background = activity.getDrawable(R.color.LT_buttonGreen)
        val viewModsBtn = activity.findViewById<ImageView>(R.id.modroom_viewmods_btn)
        viewModsBtn.background = activity.getDrawable(R.color.LT_buttonGreen)
        val viewBansBtn = activity.findViewById<ImageView>(R.id.modroom_viewbans_btn)
        viewBansBtn.background = activity.getDrawable(R.color.LT_buttonGreen)
        val verifiedUserBtn = activity.findViewById<ImageView>(R.id.modroom_bottom_verifieduser_btn)
        verifiedUserBtn.background = activity.getDrawable(R.color.LT_buttonGreen)
        view.background = activity.getDrawable(R.color.light_green_edit_text_color)
        // Verification requests fill the same spotUsers list and updateSpotUsers call as the
        // banned-users tab.
        activity.fb.getAllVerificationRequests(activity.spotAnnotation.spot){
            activity.spotUsers = it
            activity.updateSpotUsers()
        }
    }
}
