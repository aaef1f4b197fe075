/*
 * Sets the popup's moderator label from the given flag: "remove as moderator" when true, otherwise
 * "set as moderator", naming the action that would reverse it.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.TextView

internal class ModeratorTextUpdater(private val popupView: View) : (Boolean) -> Unit {

    override fun invoke(isModerator: Boolean) {
        if (isModerator) {
            popupView.findViewById<TextView>(R.id.popup_useradm_moderator_text).text = "remove as moderator"
        } else {
            popupView.findViewById<TextView>(R.id.popup_useradm_moderator_text).text = "set as moderator"
        }
    }
}
