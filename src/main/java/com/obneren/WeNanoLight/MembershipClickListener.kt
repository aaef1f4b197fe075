/*
 * On click, asks fb whether person is a member of the activity's spot and passes the answer to a
 * MembershipToggleHandler that holds this listener.
 */
package com.obneren.WeNanoLight

import android.view.View
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.User

class MembershipClickListener( val activity: SpothubModroomActivity, val person: Person, val view: View, val user: User):
    View.OnClickListener
{
    override fun onClick(p0: View?) {
        activity.fb.checkIsMember(activity.spotAnnotation.spot, person,MembershipToggleHandler(this))
    }
}
