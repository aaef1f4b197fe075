/*
 * Sets the moderator label in popupView from a moderator check: "remove as moderator" when true,
 * "set as moderator" otherwise.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.TextView

class ModeratorStateHandler (
    val popupView:View
): (Boolean) -> Unit {

    override fun invoke(isModerator: Boolean) {
        if (isModerator){
            popupView.findViewById<TextView>(R.id.popup_useradm_moderator_text).text = "remove as moderator"
        }
        else {
            popupView.findViewById<TextView>(R.id.popup_useradm_moderator_text).text = "set as moderator"
        }
    }
}
