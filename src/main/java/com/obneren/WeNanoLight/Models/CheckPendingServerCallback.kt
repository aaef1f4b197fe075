package com.obneren.WeNanoLight.Models

import com.android.volley.VolleyError

/**
 * A single shared instance serves every call; the error argument is discarded too.
 */
internal object CheckPendingServerCallback : (String?, VolleyError) -> Unit {

    // The server response is ignored.
    override fun invoke(response: String?, canBuyError: VolleyError) {
    }

}
