/*
 * Shared response callback object that does nothing with the server's reply or error.
 */
package com.obneren.WeNanoLight.Models

import com.android.volley.VolleyError

internal object RefundSpotResponseHandler:
    (String?, VolleyError) -> Unit {
    override fun invoke(response: String?, canBuyError: VolleyError) {

    }
}
