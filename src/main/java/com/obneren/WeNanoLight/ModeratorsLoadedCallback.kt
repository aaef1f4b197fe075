/*
 * Callback that replaces the activity's spotUsers with the delivered moderators, then calls
 * updateSpotUsers to refresh.
 */
package com.obneren.WeNanoLight

import com.obneren.WeNanoLight.Models.Person

class ModeratorsLoadedCallback(private val activity: SpothubModroomActivity) : (ArrayList<Person>) -> Unit {
    override fun invoke(moderators: ArrayList<Person>) {
        activity.spotUsers = moderators
        activity.updateSpotUsers()
    }
}
