/*
 * Maps the server's reply to a delivery confirmation into a PromoConfirmDeliveryResponse for the
 * listener's completion.
 */
package com.obneren.WeNanoLight.Models

import com.android.volley.VolleyError
import org.json.JSONObject

internal class PromoConfirmDeliveryResponseHandler(private val listener: PromoConfirmDeliveryTokenListener):
    (String?, VolleyError) -> Unit {
    override fun invoke(response: String?, error: VolleyError) {
        // Success carries a null message, a rejection carries the server's "error" text, and a
        // null body becomes "No connection"; a missing "status" key makes org.json throw.
        if (response != null) {
            val json = JSONObject(response)
            if (json.getString("status") == "success") {

                listener.completion(ServerRequest.PromoConfirmDeliveryResponse(true, null))
            } else {
                val errorMessage = json.getString("error")
                listener.completion(ServerRequest.PromoConfirmDeliveryResponse(false, errorMessage))
            }
        } else {
            listener.completion(ServerRequest.PromoConfirmDeliveryResponse(false, "No connection"))
        }
    }
}
