/*
 * Collects activities as their images arrive. Once the list size equals the snapshot's document
 * count, it sorts them with ActivityTimeComparator and passes a new list plus the registration to
 * the listener's completion.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Activity

/**
 * Receives one Activity with its image
 */
class ActivityImageCallback(val outer: ActivitiesEventListener, val documents: QuerySnapshot) : (Activity) -> Unit {
    override fun invoke(activityImageData: Activity) {
        outer.activityIterate.element++
        outer.allActivities.element.add(activityImageData)

        // Only the last of the snapshot's callbacks gets here; for example, with 3 documents the
        // third add completes.
        if (outer.allActivities.element.size == documents.documents.size) {
            // sort and return
            val sortedArray = outer.allActivities.element.sortedWith(ActivityTimeComparator())
            outer.completion(ArrayList(sortedArray), outer.listener.element)
        }
    }
}
