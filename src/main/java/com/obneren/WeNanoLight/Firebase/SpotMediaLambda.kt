/*
 * Passes the loaded spot media, or null, through to the waiting listener's callback.
 */
package com.obneren.WeNanoLight.Firebase

import com.obneren.WeNanoLight.SpotMedia

class SpotMediaLambda(var outer: SpotMediaSuccessListener): (SpotMedia?) -> Unit {
    override fun invoke(spotMedia: SpotMedia?) {
        if (spotMedia != null) {
            outer.completion(spotMedia)
        } else {
            outer.completion(null)
        }
    }
}
