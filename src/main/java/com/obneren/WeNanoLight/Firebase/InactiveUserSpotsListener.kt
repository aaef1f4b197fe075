/*
 * Converts every document of a spot query into a Spot, appends all of them to the caller's list
 * without filtering, and passes the list to the completion. A null or empty result passes the list
 * as it was.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Spot

internal class InactiveUserSpotsListener(private val spots: ArrayList<Spot>, private val completion: (ArrayList<Spot>) -> Unit) : OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot?) {
        if (snapshot == null || snapshot.isEmpty) {
            completion(spots)
        } else {
            for (document in snapshot.documents) {
                val spot: Spot = FirebaseHelper.getSpotInfoFromDB(document)
                spots.add(spot)
            }

            completion(spots)
        }
    }
}
