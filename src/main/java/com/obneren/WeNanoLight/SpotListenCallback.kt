/*
 * Applies a spot delivered by a listener to the activity, then runs the chat availability check
 * once the user status check reports true; a null spot changes nothing.
 */
package com.obneren.WeNanoLight

import com.google.firebase.firestore.ListenerRegistration
import com.obneren.WeNanoLight.Models.Spot

class SpotListenCallback(private val activity: CharityhubActivity): (ListenerRegistration?, Spot?, Error?) -> Unit {


    override fun invoke(registration: ListenerRegistration?, fbSpot: Spot?, error: Error?) {
        if (fbSpot != null) {
            // Identity check: a different registration replaces the old one, which is removed
            // first so the old listener stops.
            if (activity.spotListener !== registration) activity.spotListener?.remove()
            activity.spotListener = registration
            activity.spotAnnotation.spot = fbSpot
            activity.checkUserStatus {
                if (it == true) {
                    activity.checkChatAvailability()
                }
            }
        }
    }
}
