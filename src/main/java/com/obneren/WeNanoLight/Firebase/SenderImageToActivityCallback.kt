/*
 * Writes the picture choice for the looked-up sender onto the given activity and hands it to the
 * completion. It uses the small image name when avatars are off and the name is non-empty,
 * otherwise the lowercased avatar key as a drawable. A missing sender falls back to the alien
 * drawable.
 */
package com.obneren.WeNanoLight.Firebase

import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.Person

internal class SenderImageToActivityCallback(private val activity: Activity, private val completion: (Activity) -> Unit): (Person?) -> Unit {
    override fun invoke(senderPerson: Person?) {
        if (senderPerson != null) {
            if (!senderPerson.useAvatar && senderPerson.imageSmall != "") {
                activity.imageType = "image"
                activity.imageName = senderPerson.imageSmall
                completion(activity)
            } else {
                val key = senderPerson.avatarKey!!.toLowerCase()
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
