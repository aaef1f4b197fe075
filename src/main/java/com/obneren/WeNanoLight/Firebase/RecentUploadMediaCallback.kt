/*
 * Finishes a recent upload lookup with true, since a document was found, and passes the media or
 * null.
 */
package com.obneren.WeNanoLight.Firebase

import com.obneren.WeNanoLight.SpotMedia

class RecentUploadMediaCallback(private val listener: RecentUploadListener) : (SpotMedia?) -> Unit {

    override fun invoke(media: SpotMedia?) {
        if (media != null) {
            listener.completion(true, media)
        } else {
            listener.completion(true, null)
        }
    }

}
