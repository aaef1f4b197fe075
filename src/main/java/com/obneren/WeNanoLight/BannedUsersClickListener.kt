/*
 * Click handler for the banned-users tab of the mod room. It resets five other tab buttons to the
 * plain green background, gives the tapped view the lighter highlight, then asks activity.fb for
 * the spot's banned users and, when they arrive, stores them in activity.spotUsers and calls
 * updateSpotUsers to redraw the list.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.ImageView

class BannedUsersClickListener(private val activity: SpothubModroomActivity): View.OnClickListener {
    override fun onClick(view: View) {

        val viewMembersBtn = activity.findViewById<ImageView>(R.id.modroom_viewmembers_btn)
        viewMembersBtn.background = activity.getDrawable(R.color.LT_buttonGreen)
        val allSubscribersBtn = activity.findViewById<ImageView>(R.id.modroom_allsubscribers_btn)
        allSubscribersBtn.background = activity.getDrawable(R.color.LT_buttonGreen)
        val viewModsBtn = activity.findViewById<ImageView>(R.id.modroom_viewmods_btn)
        viewModsBtn.background = activity.getDrawable(R.color.LT_buttonGreen)
        val verifiedUserBtn = activity.findViewById<ImageView>(R.id.modroom_bottom_verifieduser_btn)
        verifiedUserBtn.background = activity.getDrawable(R.color.LT_buttonGreen)
        val verificationRequestsBtn = activity.findViewById<ImageView>(R.id.modroom_bottom_verificationrequests_btn)
        verificationRequestsBtn.background = activity.getDrawable(R.color.LT_buttonGreen)
        view.background = activity.getDrawable(R.color.light_green_edit_text_color)
        // The list changes only inside this callback, after the fetch returns; until then the old
        // users stay on screen.
        activity.fb.getAllBannedUsers(activity.spotAnnotation.spot){
            activity.spotUsers = it
            activity.updateSpotUsers()
        }
    }
}
