/*
 * On click, checks whether the person is a member of the current spot and passes the answer to the
 * callback that flips membership.
 */
package com.obneren.WeNanoLight

import android.view.View
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.User

class AdminMembershipClickListener(val activity: SpothubActivity, val person: Person, val view: View, val user: User) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        activity.fb.checkIsMember(activity.spotAnnotation.spot, person, AdminMembershipCallback(this))
    }
}
