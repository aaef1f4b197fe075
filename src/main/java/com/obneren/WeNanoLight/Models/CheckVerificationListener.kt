/*
 * Once a token arrives, it posts the device ID, account ID and app version to url. It reports true
 * on a "success" status, or false with the server's "error" text.
 */
package com.obneren.WeNanoLight.Models

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.GetTokenResult
import com.obneren.WeNanoLight.Helpers.CommonHelper
import org.json.JSONObject

internal class CheckVerificationListener (
        private val request: ServerRequest,
        private val androidID: String,
        private val user: User,
        private val url: String,
        private val completion: (didVerify: Boolean, failReason: String?) -> Unit
) : OnSuccessListener<GetTokenResult> {

    override fun onSuccess(refreshToken: GetTokenResult) {
        val params = mapOf(
                "deviceID" to androidID,
                "accountID" to user.accountID,
                "version" to CommonHelper.getPackageVersion(request.context).toString()
        )

        // The second lambda argument is never read, so only whether the response string is null
        // decides the path.
        request.api.postReq2(url, refreshToken.token.toString(), params, { response, canBuyError ->
            if (response != null) {

                val resp = JSONObject(response)

                if (resp.getString("status") == "success") {
                    completion(true, null)
                } else {
                    completion(false, resp.getString("error"))
                }

            } else {
                // A null response reports false with a fixed reason.
                completion(false, "No response from server")
            }
        })
    }

}
