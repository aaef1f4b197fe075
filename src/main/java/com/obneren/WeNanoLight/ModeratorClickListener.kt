package com.obneren.WeNanoLight

import android.view.View
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.User

class ModeratorClickListener(val activity: SpothubModroomActivity, val person: Person, val view: View, val user: User): View.OnClickListener
{   //liest ab, ob user schon moderator ist
    // The current moderator state is read first, and ModroomModeratorToggleHandler then flips it.
    override fun onClick(p0: View?) {
        activity.fb.isModerator(activity.spotAnnotation.spot, person,ModroomModeratorToggleHandler(this))
    }
}
