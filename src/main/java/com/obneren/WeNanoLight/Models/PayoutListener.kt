/*
 * Submits a payout of amountNANO from spotAccount to receiver. Once a token arrives, it posts the
 * amount, encryptedSeed, iv, device ID, app version, coordinates, location data and safetyNetToken
 * to url. It then maps the JSON reply to a PayoutResponse, or to null when no response came.
 */
package com.obneren.WeNanoLight.Models

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.GetTokenResult
import com.obneren.WeNanoLight.Helpers.CommonHelper
import org.json.JSONObject

internal class PayoutListener (
        private val request: ServerRequest,
        private val spotAccount: String,
        private val receiver: String,
        private val amountNANO: Double,
        private val encryptedSeed: String,
        private val iv: String,
        private val androidID: String,
        private val latitude: Double,
        private val longitude: Double,
        private val jsonLocations: String,
        private val safetyNetToken: String,
        private val url: String,
        private val completion: (response: ServerRequest.PayoutResponse?) -> Unit
) : OnSuccessListener<GetTokenResult> {

    override fun onSuccess(refreshToken: GetTokenResult) {
        val params = mapOf(
                "spotAccount" to spotAccount,
                "receiver" to receiver,
                "amountNANO" to amountNANO.toString(),
                "encryptedSeed" to encryptedSeed,
                "iv" to iv,
                "deviceID" to androidID,
                "version" to CommonHelper.getPackageVersion(request.context).toString(),
                "latitude" to latitude.toString(),
                "longitude" to longitude.toString(),
                "locationsData" to jsonLocations,
                "safetyNetToken" to safetyNetToken
        )

        request.api.postReq2(url, refreshToken.token.toString(), params, { response, payoutError ->
            if (response != null) {

                val resp = JSONObject(response)

                if (resp.getString("status") == "success") {
                    val sendHash = resp.getString("sendHash")
                    // On success only sendHash is read from the reply, and the remaining arguments
                    // are an empty string and false.
                    completion(ServerRequest.PayoutResponse(true, sendHash, "",false))
                } else {
                    val errMessage = resp.getString("error")
                    // A failed reply must carry both "error" and a boolean "fallBack", since
                    // getString or getBoolean throws if either is missing. fallBack is passed
                    // through as is.
                    val fallBack = resp.getBoolean("fallBack")
                    completion(ServerRequest.PayoutResponse(false, "", errMessage, fallBack))
                }

            } else {
                completion(null)
            }

        })
    }

}
