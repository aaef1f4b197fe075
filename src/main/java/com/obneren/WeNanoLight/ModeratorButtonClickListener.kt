/*
 * On click, asks fb whether person moderates the current spot and hands the answer to
 * ModeratorToggleHandler, which reads this listener's fields.
 */
package com.obneren.WeNanoLight

import android.view.View
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.User

class ModeratorButtonClickListener (
    val activity: SpothubActivity,
    val person:Person,
    val popupView:View,
    val user: User
    ): View.OnClickListener {

    override fun onClick(view: View?) {
        activity.fb.isModerator(activity.spotAnnotation.spot, person, ModeratorToggleHandler(this))
    }
}
