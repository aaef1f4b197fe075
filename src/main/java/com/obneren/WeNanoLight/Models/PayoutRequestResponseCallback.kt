/*
 * Parses a reply string into a JSONObject and passes it to completion, or passes null when there
 * was no reply. The error argument is never read.
 */
package com.obneren.WeNanoLight.Models

import com.android.volley.VolleyError
import org.json.JSONObject

internal class PayoutRequestResponseCallback (
        private val completion: (request: JSONObject?) -> Unit
) : (String?, VolleyError) -> Unit {

    override fun invoke(response: String?, payoutError: VolleyError) {
        if (response != null) {

            val resp = JSONObject(response)

            completion(resp)

        } else {
            completion(null)
        }
    }

}
