/*
 * On click, asks the activity's fb object for the person's subscriber record at the current spot
 * and hands the result to a BanSubscriberListener.
 */
package com.obneren.WeNanoLight

import android.view.View
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.User
import java.util.UUID

class AdminPopupClickListener(val activity: CharityhubActivity, val person: Person, val view: View, val user: User) :
    View.OnClickListener {
    override fun onClick(v: View) {
        // Each click makes a new random UUID for that callback.
        val uuid = UUID.randomUUID().toString()
        val subscriber = BanSubscriberListener(activity, person, view, user, uuid)
        activity.fb.getSubscriber(activity.spotAnnotation.spot, person, subscriber)

    }
}
