/*
 * Builds a Spot with FirebaseHelper.getSpotInfoFromDB for every document of a Firestore query,
 * appends each to the caller's list, then reports that list through the completion callback.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Spot

class GetAllActivePublicSpotsListener(val completion: (ArrayList<Spot>) -> Unit, val allSpots: ArrayList<Spot>): OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot?) {
        if (snapshot != null) {
            if (snapshot.isEmpty) {
                completion(allSpots)
                return
            }else{

                for (i in snapshot.documents) {
                    var spot = FirebaseHelper.getSpotInfoFromDB(i)
                    allSpots.add(spot)
                }
                // Reported once after the loop, so the callback sees every spot together,
                // including any already in the list beforehand.
                completion(allSpots)
            }
        }

    }

}
