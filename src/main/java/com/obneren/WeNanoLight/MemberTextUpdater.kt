/*
 * Sets the popup's member label to the action that would reverse the given state: "remove as
 * member" when true, otherwise "add as member".
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.TextView

internal class MemberTextUpdater(private val popupView: View) : (Boolean) -> Unit {

    override fun invoke(isMember: Boolean) {
        if (isMember) {
            popupView.findViewById<TextView>(R.id.popup_useradm_member_text).text = "remove as member"
        } else {
            popupView.findViewById<TextView>(R.id.popup_useradm_member_text).text = "add as member"
        }
    }
}
