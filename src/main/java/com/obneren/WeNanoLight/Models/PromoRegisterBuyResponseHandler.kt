/*
 * Converts the server's reply to a registered promotion buy into a PromoBuyResponse for the
 * listener's completion, following the same status rules as the buy check handler.
 */
package com.obneren.WeNanoLight.Models

import com.android.volley.VolleyError
import org.json.JSONObject

internal class PromoRegisterBuyResponseHandler (private val listener: PromoRegisterBuyTokenListener):
    (String?, VolleyError) -> Unit {
    override fun invoke(response: String?, canBuyError: VolleyError) {
        // A null body fails with "No Connection"; success returns an empty message; any other
        // status passes the server's "error" text, and a missing key makes org.json throw.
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
