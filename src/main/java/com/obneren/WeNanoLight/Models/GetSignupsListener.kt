/*
 * Reads the signup count for a promotion. After a token arrives, it posts promoID, the account ID
 * and the app version to url, then wraps the reply in a GetSignupsResponse.
 */
package com.obneren.WeNanoLight.Models

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.GetTokenResult
import com.obneren.WeNanoLight.Helpers.CommonHelper
import org.json.JSONObject

internal class GetSignupsListener (
        private val request: ServerRequest,
        private val promotion: Promotion,
        private val user: User,
        private val url: String,
        private val completion: (ServerRequest.GetSignupsResponse) -> Unit
) : OnSuccessListener<GetTokenResult> {

    override fun onSuccess(refreshToken: GetTokenResult) {
        val params = mapOf(
                "promoID" to promotion.promotionID,
                "accountID" to user.accountID,
                "version" to CommonHelper.getPackageVersion(request.context).toString()
        )

        request.api.postReq2(url, refreshToken.token.toString(), params, { response, signupsError ->
            if (response != null) {

                val resp = JSONObject(response)

                if (resp.getString("status") == "success") {

                    val signups = resp.getInt("signups")
                    // On success the message is an empty string and the count comes from the
                    // "signups" key. getInt throws if that key is missing or cannot be read as an
                    // int.
                    completion(ServerRequest.GetSignupsResponse(true, "", signups))

                } else {
                    val errMessage = resp.getString("error")
                    // Both failure paths pair a false flag with -1 as the count, so the count
                    // means nothing unless the flag is true.
                    completion(ServerRequest.GetSignupsResponse(false, errMessage, -1))
                }

            } else {
                completion(ServerRequest.GetSignupsResponse(false, "No connection", -1))
            }
        })
    }

}
