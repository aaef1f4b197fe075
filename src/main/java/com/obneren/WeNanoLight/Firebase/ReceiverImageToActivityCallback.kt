/*
 * Sets the picture of the given activity in place from the looked-up person, then passes the same
 * activity to the completion. The person's small image is used when avatars are off and the name
 * is non-empty. Otherwise the lowercased avatar key names a drawable, and with no person the alien
 * drawable is used.
 */
package com.obneren.WeNanoLight.Firebase

import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.Person

internal class ReceiverImageToActivityCallback(private val activity: Activity, private val completion: (Activity) -> Unit) : (Person?) -> Unit {
    override fun invoke(person: Person?) {
        if (person != null) {
            if (!person.useAvatar && person.imageSmall != "") {
                activity.imageType = "image"
                activity.imageName = person.imageSmall
                completion(activity)
            } else {
                val key = person.avatarKey!!.toLowerCase()
                activity.imageType = "drawable"
                activity.imageName = key
                completion(activity)
            }
        } else {
            activity.imageType = "drawable"
            activity.imageName = "alien"
            completion(activity)
        }
    }
}
