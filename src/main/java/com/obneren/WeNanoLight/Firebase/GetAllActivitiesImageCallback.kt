/*
 * Receives each Activity once its image lookup finishes and adds it to the owning
 * GetAllActivitiesListener's shared list. It calls completion when the list size equals the
 * query's document count, so whichever lookup returns last triggers the report.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Activity

class GetAllActivitiesImageCallback(val listener: GetAllActivitiesListener, val activity: Activity, val documents: QuerySnapshot):
    ((Activity) -> Unit) {
    override fun invoke(activityImageData: Activity) {
        listener.allActivities.add(activityImageData)

        if(listener.allActivities.size == documents.size()){

            listener.completion(listener!!.allActivities)
        }
    }
}
