package com.obneren.WeNanoLight.Firebase

import com.google.android.libraries.maps.model.LatLng
import com.obneren.WeNanoLight.Models.Spot

/**
 * Chained lookup of a media document: once the [Spot] is known, the owner's
 * person record is loaded from the database. If the spot lookup returns
 * nothing, the completion is invoked with `null`.
 */
internal class MediaDocLookup(
    val helper: FirebaseHelper,
    val ownerAccount: String,
    val ID: String,
    val url: String,
    val mediaType: String,
    val deviceID: String,
    val timeUploaded: Number?,
    val location: LatLng,
    val likes: Number?,
    val amountTipped: Number?,
    val reports: Number?,
    val pending: Boolean,
    val approved: Boolean,
    val banned: Boolean,
    val description: String,
    val completion: (Any?) -> Unit
) : (Spot?) -> Unit {
    /**
     * Implementing (Spot?) -> Unit lets an instance be handed straight to a spot lookup as its
     * callback.
     */
    override fun invoke(spot: Spot?) {
        if (spot != null) {
            // The person callback gets both this object and the spot to build its result.
            helper.getPersonFromDB(ownerAccount, MediaDocPersonCallback(this, spot))
        } else {
            completion(null)
        }
    }
}
