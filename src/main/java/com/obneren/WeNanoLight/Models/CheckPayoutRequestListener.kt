/*
 * Checks with the server whether a payout may be made for a spot. Once a token arrives, it posts
 * the spot account, device ID, account ID and app version to url, then turns the JSON reply into a
 * yes/no answer plus a reason.
 */
package com.obneren.WeNanoLight.Models

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.GetTokenResult
import com.obneren.WeNanoLight.Helpers.CommonHelper
import org.json.JSONObject

internal class CheckPayoutRequestListener (
        private val request: ServerRequest,
        private val spot: Spot,
        private val androidID: String,
        private val user: User,
        private val url: String,
        private val completion: (canPayout: Boolean, failReason: String?) -> Unit
) : OnSuccessListener<GetTokenResult> {

    override fun onSuccess(refreshToken: GetTokenResult) {
        val params = mapOf(
                "spotAccount" to spot.spotAccount,
                "deviceID" to androidID,
                "accountID" to user.accountID,
                "version" to CommonHelper.getPackageVersion(request.context).toString()
        )

        request.api.postReq2(url, refreshToken.token.toString(), params, { response, canBuyError ->
            if (response != null) {

                val resp = JSONObject(response)

                // Any status other than "success" reads "error", and getString throws if that key
                // is missing.
                if (resp.getString("status") == "success") {
                    completion(true, null)
                } else {
                    completion(false, resp.getString("error"))
                }

            } else {
                // A null response gives completion false with a fixed message.
                completion(false, "No response from server")
            }
        })
    }

}
