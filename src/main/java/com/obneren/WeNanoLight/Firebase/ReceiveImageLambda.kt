/*
 * Decides which picture to show for the receiving side of a spot message and reports the updated
 * message through a callback. The message sits in a shared reference, so the image fields are set
 * on the caller's own message before the callback runs.
 */
package com.obneren.WeNanoLight.Firebase

import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.SpotMessage
import kotlin.jvm.internal.Ref

class ReceiveImageLambda(val spotMessageWithImage: Ref.ObjectRef<SpotMessage>, val completion: (SpotMessage) -> Unit): (Person?) -> Unit {
    override fun invoke(receivePerson: Person?) {
        if (receivePerson != null) {
            // A person who does not use an avatar but has a small image gets that image; otherwise
            // the avatar is used.
            if (!receivePerson.useAvatar) {
                if (receivePerson.imageSmall != "") {
                    spotMessageWithImage.element.receiveImageType = "image"
                    spotMessageWithImage.element.receiveImageName = receivePerson.imageSmall
                    completion(spotMessageWithImage.element)
                } else {
                    // An empty small image falls back to the avatar drawable, keyed by the
                    // lowercased avatar key, e.g. "Fox" becomes "fox".
                    var avatar = receivePerson.avatarKey.toLowerCase()
                    spotMessageWithImage.element.receiveImageType = "drawable"
                    spotMessageWithImage.element.receiveImageName = avatar
                    completion(spotMessageWithImage.element)
                }
            } else {
                var avatar = receivePerson.avatarKey.toLowerCase()
                spotMessageWithImage.element.receiveImageType = "drawable"
                spotMessageWithImage.element.receiveImageName = avatar
                completion(spotMessageWithImage.element)
            }
        } else {
            // An unknown receiver gets the default "profile" drawable, so the callback is still
            // called exactly once on every path.
            spotMessageWithImage.element.receiveImageName = "profile"
            spotMessageWithImage.element.receiveImageType = "drawable"
            completion(spotMessageWithImage.element)
        }
    }
}
