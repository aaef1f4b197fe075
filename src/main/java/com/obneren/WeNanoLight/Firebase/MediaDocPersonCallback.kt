/*
 * Finishes a media lookup once the uploader is known. It builds a SpotMedia from the media
 * document's fields, the spot and the person, with missing upload time, likes, tip amount and
 * reports set to zero, and passes it to the document's completion. A null person passes null
 * instead.
 */
package com.obneren.WeNanoLight.Firebase

import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.SpotMedia

internal class MediaDocPersonCallback(private val mediaDoc: MediaDocLookup, private val spot: Spot) : (Person?) -> Unit {
    override fun invoke(person: Person?) {
        if (person != null) {
            val media = SpotMedia(mediaDoc.ID, mediaDoc.url, mediaDoc.mediaType, spot, person, mediaDoc.deviceID, (mediaDoc.timeUploaded ?: 0.0).toDouble(), mediaDoc.location, (mediaDoc.likes ?: 0).toInt(), (mediaDoc.amountTipped ?: 0.0).toDouble(), (mediaDoc.reports ?: 0).toInt(), mediaDoc.pending, mediaDoc.approved, mediaDoc.banned, mediaDoc.description)
            mediaDoc.completion(media)
        } else {
            mediaDoc.completion(null)
        }
    }
}
