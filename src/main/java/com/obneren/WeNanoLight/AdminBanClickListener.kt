/*
 * On click, looks up the selected person's subscriber record for the current spot and hands it to
 * the ban-toggle callback.
 */
package com.obneren.WeNanoLight

import android.view.View
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.User
import java.util.UUID

class AdminBanClickListener(val activity: SpothubActivity, val person: Person, val view: View, val user: User) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        // One id per click, reused as the id of the logged activity.
        val uuid = UUID.randomUUID().toString()

        activity.fb.getSubscriber(activity.spotAnnotation.spot, person, AdminBanSubscriberCallback(this, uuid))

    }
}
