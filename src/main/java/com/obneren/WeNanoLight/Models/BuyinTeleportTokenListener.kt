/*
 * Runs once an ID token has been fetched: it posts a teleport purchase for this user, spot,
 * duration and amount to the given URL, sending the token with the parameters. The completion
 * callback receives the outcome. A JSON reply whose status is "success" yields a successful
 * TeleportResponse with no other fields, any other status passes on the server's error text, and a
 * null result gives "No connection".
 */
package com.obneren.WeNanoLight.Models

import com.android.volley.VolleyError
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.GetTokenResult
import com.obneren.WeNanoLight.Helpers.CommonHelper
import org.json.JSONObject

class BuyinTeleportTokenListener(private val request: ServerRequest, private val user: User, private val spot: Spot, private val duration: Double, private val amount: Double, private val url: String, private val completion: (ServerRequest.TeleportResponse?) -> Unit): OnSuccessListener<GetTokenResult> {

    override fun onSuccess(refreshToken: GetTokenResult?) {
        val params = mapOf(
            "accountID" to this.user.accountID,
            "version" to CommonHelper.getPackageVersion(this.request.context).toString(),
            "spotAccount" to this.spot.spotAccount,
            "duration" to this.duration.toString(),
            "amount" to this.amount.toString()
        )

        // refreshToken is forced non-null, so a null token result throws here before any request
        // is sent.
        this.request.api.postReq2(this.url, refreshToken!!.token.toString(), params) { result: String?, error: VolleyError ->
            if(result != null){
                val json = JSONObject(result)

                if(json.getString("status") == "success"){
                    this.completion(ServerRequest.TeleportResponse(true, null, null, null, null))
                } else {
                    val err = json.getString("error")
                    this.completion(ServerRequest.TeleportResponse(false, null, null, null, err))
                }
            } else {
                this.completion(ServerRequest.TeleportResponse(false, null, null, null, "No connection"))
            }
        }
    }
}
