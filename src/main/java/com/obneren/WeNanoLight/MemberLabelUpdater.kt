/*
 * Turns a membership result into the label of the popup's membership option. A member is offered
 * removal, and anyone else is offered addition.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.TextView

class MemberLabelUpdater(private val view: View):
    (Boolean) -> Unit {
    override fun invoke(isMember: Boolean) {
        if (isMember) {
            val txtmember = view.findViewById<TextView>(R.id.popup_useradm_member_text)
            txtmember.text = "remove as member"
        } else {
            val txtmember = view.findViewById<TextView>(R.id.popup_useradm_member_text)
            txtmember.text = "add as member"
        }
    }
}
