/*
 * Runs once an ID token has been fetched: it asks the server at the given URL whether this user
 * may teleport to the spot, then hands a TeleportResponse to the completion callback.
 */
package com.obneren.WeNanoLight.Models

import com.android.volley.VolleyError
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.GetTokenResult
import com.obneren.WeNanoLight.Helpers.CommonHelper
import org.json.JSONObject

class CheckTeleportTokenListener(private val request: ServerRequest, private val user: User, private val spot: Spot, private val url: String, private val completion: (ServerRequest.TeleportResponse?) -> Unit): OnSuccessListener<GetTokenResult> {

    override fun onSuccess(refreshToken: GetTokenResult?) {
        val params = mapOf(
            "accountID" to this.user.accountID,
            "version" to CommonHelper.getPackageVersion(this.request.context).toString(),
            "spotAccount" to this.spot.spotAccount
        )

        this.request.api.postReq2(this.url, refreshToken!!.token.toString(), params) { result: String?, error: VolleyError ->
            if(result != null){
                val json = JSONObject(result)

                // On success the reply must carry timeData, price and cut; otherwise it must carry
                // price, cut and error. A missing key makes getDouble or getString throw
                // JSONException, so the callback is not reached.
                if(json.getString("status") == "success"){
                    this.completion(ServerRequest.TeleportResponse(true, json.getDouble("timeData"), json.getDouble("price"), json.getDouble("cut"), null))
                } else {
                    val price = json.getDouble("price")
                    val err = json.getString("error")
                    val cut = json.getDouble("cut")
                    this.completion(ServerRequest.TeleportResponse(false, null, price, cut, err))
                }
            } else {
                // A null result, whatever the error, is reported as "No connection" with every
                // other field null.
                this.completion(ServerRequest.TeleportResponse(false, null, null, null, "No connection"))
            }
        }
    }
}
