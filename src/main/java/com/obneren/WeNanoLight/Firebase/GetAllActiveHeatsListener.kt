/*
 * Converts each document of a Firestore query into a Heat through FirebaseHelper.getHeatData,
 * appends it to the caller's list and reports that list through the completion callback. A null or
 * empty result reports the list as given.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Heat

class GetAllActiveHeatsListener(val heats: ArrayList<Heat>, val completion:(ArrayList<Heat>)->Unit): OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(snapshot: QuerySnapshot?) {
        if((snapshot == null || snapshot!!.isEmpty)){
            completion(heats)
        }
        else{
            for(i in snapshot!!.documents){
                var heatData = FirebaseHelper.getHeatData(i)
                        heats.add(heatData)
                        // The report is tied to the list's size, so with an empty starting list
                        // and three documents the callback fires right after the third add.
                        if(heats.size == snapshot!!.documents.size){
                            completion(heats)
                        }

            }
        }
    }

}
