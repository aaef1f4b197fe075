/*
 * Chooses the picture for a spot message from the looked-up person. It writes the choice as
 * imageType and imageName onto the message held in the shared Ref, then passes that message to the
 * completion.
 */
package com.obneren.WeNanoLight.Firebase

import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.SpotMessage
import kotlin.jvm.internal.Ref

internal class ImageToSpotMessageCallback(private val spotMessageWithImage: Ref.ObjectRef<SpotMessage>, private val completion: (SpotMessage) -> Unit) : (Person?) -> Unit {
    override fun invoke(imagePerson: Person?) {
        if (imagePerson != null) {
            // A stored image is used only when the person has avatars turned off and has a
            // non-empty small image name. Otherwise the lowercased avatar key names a drawable.
            if (!imagePerson.useAvatar && imagePerson.imageSmall != "") {
                spotMessageWithImage.element.imageType = "image"
                spotMessageWithImage.element.imageName = imagePerson.imageSmall
                completion(spotMessageWithImage.element)
            } else {
                val key = imagePerson.avatarKey!!.toLowerCase()
                spotMessageWithImage.element.imageType = "drawable"
                spotMessageWithImage.element.imageName = key
                completion(spotMessageWithImage.element)
            }
        } else {
            // With no person found, the message falls back to the profile drawable.
            spotMessageWithImage.element.imageName = "profile"
            spotMessageWithImage.element.imageType = "drawable"
            completion(spotMessageWithImage.element)
        }
    }
}
