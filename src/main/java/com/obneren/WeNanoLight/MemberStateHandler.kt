/*
 * Sets the membership label in popupView from a membership check: "remove as member" when isMember
 * is true, "add as member" otherwise.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.TextView

class MemberStateHandler (
    val popupView:View
): (Boolean) -> Unit {

    override fun invoke(isMember: Boolean) {
        if (isMember){
            popupView.findViewById<TextView>(R.id.popup_useradm_member_text).text = "remove as member"
        }
        else {
            popupView.findViewById<TextView>(R.id.popup_useradm_member_text).text = "add as member"
        }
    }
}
