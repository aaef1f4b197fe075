/*
 * Extracts the signed URL from the server's reply to a buy signing request and passes it, or null,
 * to the listener's completion.
 */
package com.obneren.WeNanoLight.Models

import com.android.volley.VolleyError
import org.json.JSONObject

internal class SignBuyRequestResponseHandler(private val listener: SignBuyRequestTokenListener):
    (String?, VolleyError) -> Unit {
    override fun invoke(response: String?, error: VolleyError) {
        // Null is delivered both for a null body and for any non-success status.
        if (response != null) {
            val json = JSONObject(response)
            if (json.getString("status") == "success") {

                val signedUrl = json.getString("signedUrl")

                listener.completion(signedUrl)
            } else {
                json.getString("error")
                listener.completion(null)
            }
        } else {
            listener.completion(null)
        }
    }
}
