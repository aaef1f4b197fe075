/*
 * Rebuilds a person's activity list each time a Firestore snapshot listener fires. Every document
 * becomes an Activity whose image is looked up asynchronously, and it is kept only if the person
 * sent or received it. The shared list and counter Refs are reset for each event. Completion runs
 * once every document's lookup has returned, with the list sorted newest first.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.Person
import kotlin.jvm.internal.Ref

internal class ContactActivitiesListener(private val helper: FirebaseHelper, private val allActivities: Ref.ObjectRef<ArrayList<Activity>>, private val activityIterate: Ref.IntRef, private val completion: (ArrayList<Activity>) -> Unit, private val person: Person) : EventListener<QuerySnapshot> {
    override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
        val eventActivities = arrayListOf<Activity>()
        // Each event gets a fresh list, and the lookup callbacks compare against its identity to
        // tell their results apart from those of older events.
        allActivities.element = eventActivities
        activityIterate.element = 0

        if (snapshot != null) {
            if (snapshot.isEmpty) {
                completion(allActivities.element)
            } else {
                for (document in snapshot.documents) {
                    helper.getActivity(document).also { it: Activity ->
                        helper.getImageToActivity(it) { activityFromImage ->
                            // Lookups started by an earlier event no longer count once a newer event has begun.
                            if (allActivities.element !== eventActivities) return@getImageToActivity
                            activityIterate.element++
                            if (it.sender == person.account || it.receiver == person.account) {
                                allActivities.element.add(activityFromImage)
                            }

                            // The counter also counts filtered-out documents. With 3 documents of
                            // which only 1 matches, completion still fires after the third lookup
                            // returns, with one activity.
                            if (activityIterate.element == snapshot.documents.size) {
                                completion(ArrayList(allActivities.element.sortedByDescending { it.timeSent }))
                            }
                        }
                    }
                }
            }
        } else {
            // An error occurred while getting snapshot information.
            completion(allActivities.element)
        }
    }
}
