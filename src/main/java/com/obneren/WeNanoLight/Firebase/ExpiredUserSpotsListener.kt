/*
 * Converts each document of a spot query into a Spot, appends those not flagged removed to the
 * caller's list, and passes the list to the completion. An empty snapshot passes the list as it
 * was, and a null snapshot calls no completion.
 */
package com.obneren.WeNanoLight.Firebase

import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Spot

internal class ExpiredUserSpotsListener(private val completion: (ArrayList<Spot>) -> Unit, private val allSpots: ArrayList<Spot>) : OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot?) {
        if (snapshot != null) {
            if (snapshot.isEmpty) {
                completion(allSpots)
            } else {
                /* resultSet is not null */
                for (document in snapshot.documents) {
                    val spot: Spot = FirebaseHelper.getSpotInfoFromDB(document)
                    // Logs timeEnds minus the current epoch time in whole seconds, so a negative
                    // value means the end time has passed.
                    Log.d("spotTimeLeft:", (spot.timeEnds - System.currentTimeMillis() / 1000).toString())
                    if (!spot.removed) {
                        allSpots.add(spot)
                    }
                }

                completion(allSpots)
            }
        }
    }
}
