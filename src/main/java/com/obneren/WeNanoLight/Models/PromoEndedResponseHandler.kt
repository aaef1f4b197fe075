/*
 * Shared response callback object that takes no action on the body or the error.
 */
package com.obneren.WeNanoLight.Models

import com.android.volley.VolleyError

internal object PromoEndedResponseHandler: (String?, VolleyError) -> Unit {
    override fun invoke(response: String?, canBuyError: VolleyError) {
    }
}
