/*
 * Turns the server's reply to a promotion buy check into a PromoBuyResponse and delivers it
 * through the completion held by the token listener that created it.
 */
package com.obneren.WeNanoLight.Models

import com.android.volley.VolleyError
import org.json.JSONObject

internal class PromoBuyCheckResponseHandler (private val listener: PromoBuyCheckTokenListener):
    (String?, VolleyError) -> Unit {
    override fun invoke(response: String?, canBuyError: VolleyError) {
        // A null body yields a failure reading "No Connection"; otherwise the JSON must hold
        // "status", and a non-success status must also hold "error", or org.json throws.
        if (response != null) {
            val json = JSONObject(response)
            if (json.getString("status") == "success") {
                listener.completion(
                    ServerRequest.PromoBuyResponse(
                        true,
                        ""
                    )
                )
            } else {
                val error = json.getString("error")
                listener.completion(
                    ServerRequest.PromoBuyResponse(
                        false,
                        error
                    )
                )
            }
        } else {
            listener.completion(
                ServerRequest.PromoBuyResponse(
                    false,
                    "No Connection"
                )
            )
        }
    }
}
