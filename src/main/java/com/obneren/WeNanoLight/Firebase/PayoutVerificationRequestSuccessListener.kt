/*
 * Turns one Firestore document into a `VerificationRequest` and passes it to `completion`, or
 * passes `null` when the document is absent. Every field is read with a safe cast and a default,
 * so missing or mistyped fields produce empty strings, `false` or `0.0` rather than exceptions.
 * Unlike the query-based listeners, this one also reads `pictureValidateMTurk`.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.libraries.maps.model.LatLng
import com.google.firebase.firestore.DocumentSnapshot
import com.obneren.WeNanoLight.Models.VerificationRequest

internal class PayoutVerificationRequestSuccessListener(
    private val completion: (VerificationRequest?) -> Unit
) : OnSuccessListener<DocumentSnapshot> {

    override fun onSuccess(documentSnapshot: DocumentSnapshot?) {
        // Both a null snapshot and a snapshot of a missing document are reported as `null`.
        if (documentSnapshot != null && documentSnapshot.exists()) {
            val verificationID = documentSnapshot.get("verificationID") as? String ?: ""
            val spotAccount = documentSnapshot.get("spotAccount") as? String ?: ""
            val deviceID = documentSnapshot.get("deviceID") as? String ?: ""
            val accountID = documentSnapshot.get("accountID") as? String ?: ""
            val fcmToken = documentSnapshot.get("fcmToken") as? String ?: ""
            // Firestore may return these numbers as `Long` or `Double`, so they are read as
            // `Number` and converted later. A missing latitude or longitude gives the point (0.0,
            // 0.0).
            val latitude = documentSnapshot.get("latitude") as? Number ?: 0.0
            val longitude = documentSnapshot.get("longitude") as? Number ?: 0.0
            val timeOfRequest = documentSnapshot.get("timeOfRequest") as? Number ?: 0.0
            val includesContent = documentSnapshot.get("includesContent") as? Boolean ?: false
            val contentID = documentSnapshot.get("contentID") as? String ?: ""
            val isFallback = documentSnapshot.get("isFallback") as? Boolean ?: false
            val pictureValidateMTurk = documentSnapshot.get("pictureValidateMTurk") as? String ?: ""

            val location = LatLng(latitude.toDouble(), longitude.toDouble())
            // The constructor takes `accountID` before `deviceID`, which is the reverse of the
            // order the fields are read in above.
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
                isFallback,
                pictureValidateMTurk
            )
            completion(verificationRequest)
        } else {
            completion(null)
        }
    }
}
