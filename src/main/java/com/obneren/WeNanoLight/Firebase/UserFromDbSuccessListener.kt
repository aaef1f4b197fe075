/*
 * Runs when the users document for a looked-up person has been fetched. If the document exists, it
 * gets the FCM token and builds a User from the token, the person and the snapshot.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.obneren.WeNanoLight.Models.Person

class UserFromDbSuccessListener(private val lookup: UserLookup, private val person: Person): OnSuccessListener<DocumentSnapshot> {

    override fun onSuccess(documentSnapshot: DocumentSnapshot?) {
        if (documentSnapshot != null && documentSnapshot.exists()) {
            // A null token becomes an empty string, so user building always runs once the token
            // call returns.
            lookup.helper.getFCMToken { token ->
                val fcmToken = token ?: ""
                val user = lookup.helper.getUserDoc(fcmToken, person, documentSnapshot)
                lookup.completion(person, user)
            }
        } else {
            lookup.completion(person, null)
        }
    }

}
