/*
 * Shared response callback object whose invoke performs no action on the reply or error.
 */
package com.obneren.WeNanoLight.Models

import com.android.volley.VolleyError

internal object SendBasicNotificationResponseHandler:
    (String?, VolleyError) -> Unit {
    override fun invoke(response: String?, e: VolleyError) {

    }
}
