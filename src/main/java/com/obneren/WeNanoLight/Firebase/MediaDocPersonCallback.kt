package com.obneren.WeNanoLight.Firebase

import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.SpotMedia

/**
 * Builds a SpotMedia only once the uploader's Person is resolved. A missing person passes null to
 * completion instead.
 */
internal class MediaDocPersonCallback(private val mediaDoc: MediaDocListener, private val spot: Spot) : (Person?) -> Unit {
    override fun invoke(person: Person?) {
        if (person != null) {
            // Numeric fields are converted to the Double and Int values this constructor is given.
            val media = SpotMedia(mediaDoc.id, mediaDoc.url, mediaDoc.mediaType, spot, person, mediaDoc.deviceID, mediaDoc.timeUploaded.toDouble(), mediaDoc.location, mediaDoc.likes.toInt(), mediaDoc.amountTipped.toDouble(), mediaDoc.reports.toInt(), mediaDoc.pending, mediaDoc.approved, mediaDoc.banned, mediaDoc.description)
            mediaDoc.completion(media)
        } else {
            mediaDoc.completion(null)
        }
    }
}
