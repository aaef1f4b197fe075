/*
 * Submits a business payout. After a token arrives, it posts the business and spot accounts,
 * receiver, device ID, secretWord, app version, coordinates, location data and safetyNetToken to
 * url, then hands the parsed reply to completion without checking its status.
 */
package com.obneren.WeNanoLight.Models

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.GetTokenResult
import com.obneren.WeNanoLight.Helpers.CommonHelper
import org.json.JSONObject

internal class PayoutBusinessListener (
        private val request: ServerRequest,
        private val businessID: String,
        private val spotAccount: String,
        private val receiver: String,
        private val androidID: String,
        private val secretWord: String,
        private val latitude: Double,
        private val longitude: Double,
        private val jsonLocations: String,
        private val safetyNetToken: String,
        private val url: String,
        private val completion: (JSONObject?) -> Unit
) : OnSuccessListener<GetTokenResult> {

    override fun onSuccess(refreshToken: GetTokenResult) {
        // Every value is sent as a string, and the coordinates go through Double.toString, so 52.5
        // becomes "52.5".
        val params = mapOf(
                "businessID" to businessID,
                "spotAccount" to spotAccount,
                "receiver" to receiver,
                "deviceID" to androidID,
                "secretWord" to secretWord,
                "version" to CommonHelper.getPackageVersion(request.context).toString(),
                "latitude" to latitude.toString(),
                "longitude" to longitude.toString(),
                "locationsData" to jsonLocations,
                "safetyNetToken" to safetyNetToken
        )

        request.api.postReq2(url, refreshToken.token.toString(), params, { response, payoutError ->
            if (response != null) {

                val resp = JSONObject(response)

                // Unlike the other listeners, this one leaves status handling to completion, which
                // receives the whole JSONObject.
                completion(resp)

            } else {
                // Null here only means no response string came back.
                completion(null)
            }

        })
    }

}
