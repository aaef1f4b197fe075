/*
 * Handles an activity query by turning each document into an Activity with helper.getActivity and
 * starting helper.getImageToActivity for it. A GetAllActivitiesImageCallback collects those
 * results into allActivities and fires completion. Null or empty results report allActivities
 * directly.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Activity
import kotlin.jvm.internal.Ref

class GetAllActivitiesListener(val helper: FirebaseHelper, val completion: (ArrayList<Activity>) -> Unit, val allActivities: ArrayList<Activity>, val activityIterate: Ref.IntRef): OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(snapshot: QuerySnapshot?) {
        if(snapshot == null){

            completion(allActivities)
            return
        }


        if (snapshot.isEmpty) {
            completion(allActivities)
        }
        else{
            val size = snapshot.documents.size

            for(i in snapshot!!.documents){
                // Grows by one per document handed to the image lookup, so after the loop it has
                // risen by the document count.
                activityIterate.element++
                var activity = helper.getActivity(i)
                // Image lookups may return in any order; the callback counts by list size, not by
                // position.
                helper.getImageToActivity(activity, GetAllActivitiesImageCallback(this, activity, snapshot))
            }
        }
    }

}
