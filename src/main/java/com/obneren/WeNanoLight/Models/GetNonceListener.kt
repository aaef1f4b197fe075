/*
 * Fetches a nonce. After a token arrives, it posts the device ID, account ID and app version to
 * url, then passes the reply's "nonce" string to completion, or null when the status is not
 * "success" or no response came.
 */
package com.obneren.WeNanoLight.Models

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.GetTokenResult
import com.obneren.WeNanoLight.Helpers.CommonHelper
import org.json.JSONObject

internal class GetNonceListener (
        private val request: ServerRequest,
        private val androidID: String,
        private val user: User,
        private val url: String,
        private val completion: (nonce: String?) -> Unit
) : OnSuccessListener<GetTokenResult> {

    override fun onSuccess(refreshToken: GetTokenResult) {
        val nonceParams = mapOf(
                "deviceID" to androidID,
                "accountID" to user.accountID,
                "version" to CommonHelper.getPackageVersion(request.context).toString()
        )

        request.api.postReq2(url, refreshToken.token.toString(), nonceParams, { response, nonceError ->
            if (response != null) {

                val resp = JSONObject(response)

                if (resp.getString("status") == "success") {
                    // The nonce is the raw string under the "nonce" key, and getString throws if
                    // that key is absent.
                    completion(resp.getString("nonce"))
                } else {
                    resp.getString("error")
                    completion(null)
                }

            } else {
                // A missing response and a rejected request both give null, so the caller cannot
                // tell them apart.
                completion(null)
            }
        })
    }

}
