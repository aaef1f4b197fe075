/*
 * Parses every document in a Firestore query result into a `VerificationRequest` and appends each
 * one to the caller's `verificationRequests` list. Fields are read with safe casts and defaults:
 * strings default to "", booleans to `false` and numbers to `0.0`. Latitude and longitude are
 * combined into a `LatLng`. The list is passed to `completion` whenever its size equals the number
 * of documents.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.libraries.maps.model.LatLng
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.VerificationRequest

internal class PayoutVerificationRequestsSuccessListener(
    private val verificationRequests: ArrayList<VerificationRequest>,
    private val completion: (ArrayList<VerificationRequest>) -> Unit
) : OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(querySnapshot: QuerySnapshot?) {
        if (querySnapshot == null || querySnapshot.isEmpty) {
            // A null or empty result returns the caller's list unchanged.
            completion(verificationRequests)
        } else {
            // The snapshot is iterated directly, which yields one `QueryDocumentSnapshot` per
            // document.
            val iterator = querySnapshot.iterator()
            while (iterator.hasNext()) {
                val element = iterator.next()

                val verificationID = element.get("verificationID") as? String ?: ""
                val spotAccount = element.get("spotAccount") as? String ?: ""
                val deviceID = element.get("deviceID") as? String ?: ""
                val accountID = element.get("accountID") as? String ?: ""
                val fcmToken = element.get("fcmToken") as? String ?: ""
                val latitude = element.get("latitude") as? Number ?: 0.0
                val longitude = element.get("longitude") as? Number ?: 0.0
                val timeOfRequest = element.get("timeOfRequest") as? Number ?: 0.0
                val includesContent = element.get("includesContent") as? Boolean ?: false
                val contentID = element.get("contentID") as? String ?: ""
                val isFallback = element.get("isFallback") as? Boolean ?: false

                val location = LatLng(latitude.toDouble(), longitude.toDouble())
                // This constructor call omits the `pictureValidateMTurk` value that the
                // single-document listener passes.
                val verificationRequest = VerificationRequest(
                    verificationID,
                    spotAccount,
                    accountID,
                    deviceID,
                    fcmToken,
                    location,
                    timeOfRequest.toDouble(),
                    includesContent,
                    contentID,
                    isFallback
                )
                verificationRequests.add(verificationRequest)
                // The check runs inside the loop. For example, if the list starts empty and there
                // are three documents, the sizes 1 and 2 fail the check and the third add triggers
                // completion.
                if (verificationRequests.size == querySnapshot.documents.size) {
                    completion(verificationRequests)
                }
            }
        }
    }
}
