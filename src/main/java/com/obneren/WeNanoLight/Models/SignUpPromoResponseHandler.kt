/*
 * Turns the server's reply to a promotion signup into a SignupResponse for the listener's
 * completion.
 */
package com.obneren.WeNanoLight.Models

import com.android.volley.VolleyError
import org.json.JSONObject

internal class SignUpPromoResponseHandler (private val listener: SignUpPromoTokenListener):
    (String?, VolleyError) -> Unit {
    override fun invoke(response: String?, signupError: VolleyError) {

        // A null body becomes a failure reading "No Connection"; success carries an empty message
        // and a rejection the server's "error" text.
        if (response != null) {
            val json = JSONObject(response)
            if (json.getString("status") == "success") {
                listener.completion(ServerRequest.SignupResponse(true, ""))
            } else {
                val error = json.getString("error")
                listener.completion(ServerRequest.SignupResponse(false, error))
            }
        } else {
            listener.completion(ServerRequest.SignupResponse(false, "No Connection"))
        }
    }
}
