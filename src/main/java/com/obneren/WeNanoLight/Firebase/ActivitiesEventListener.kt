package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Activity
import kotlin.jvm.internal.Ref

/**
 * Receives Activities. Fetch data about these Activities and format them (get images and sort them).
 */
class ActivitiesEventListener(val helper: FirebaseHelper, val allActivities: Ref.ObjectRef<ArrayList<Activity>>,
                              val activityIterate: Ref.IntRef, val completion: ((ArrayList<Activity>, ListenerRegistration?) -> Unit),
                              val listener: Ref.ObjectRef<ListenerRegistration?>) : EventListener<QuerySnapshot> {
    override fun onEvent(snapshot: QuerySnapshot?, error: FirebaseFirestoreException?) {
        // Reset on every event so results from an earlier snapshot are not mixed in; each snapshot's
        // callbacks get their own list and counter and compare sizes against that snapshot only.
        allActivities.element = ArrayList()
        activityIterate.element = 0
        if (snapshot != null) {
            if (!snapshot.isEmpty) {
                val eventActivities = Ref.ObjectRef<ArrayList<Activity>>()
                eventActivities.element = allActivities.element
                // Once a newer snapshot has started its own list, this snapshot's late result is dropped.
                val eventListener = ActivitiesEventListener(helper, eventActivities, Ref.IntRef(), { activities, registration ->
                    if (allActivities.element === eventActivities.element) completion(activities, registration)
                }, listener)
                for (document in snapshot.documents) {
                    val activity = helper.getActivity(document)
                    helper.getImageToActivity(activity, ActivityImageCallback(eventListener, snapshot))
                }
            } else {
                // An empty result completes at once with an empty list and the registration.
                completion(allActivities.element, listener.element)
            }
        } else {
            // The error argument is not inspected; a null snapshot is treated like an empty one.
            completion(allActivities.element, null)
        }
    }
}
