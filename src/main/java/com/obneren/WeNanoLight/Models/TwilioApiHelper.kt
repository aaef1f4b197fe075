/*
 * Calls the backend's phone-verification endpoints. Each call first gets a force-refreshed
 * Firebase ID token for the signed-in user and sends it with the request through API. shouldVerify
 * returns the server's shouldVerify text. verify and verifyCode post string maps through request,
 * which turns the reply into a success flag and an error message. Results come back asynchronously
 * from the token task's success listener.
 */
package com.obneren.WeNanoLight.Models

import android.content.Context
import android.provider.Settings
import com.android.volley.VolleyError
import com.google.android.libraries.maps.model.LatLng
import com.google.firebase.auth.GetTokenResult
import com.obneren.WeNanoLight.API.API
import com.obneren.WeNanoLight.Consts
import com.obneren.WeNanoLight.Helpers.CommonHelper
import com.obneren.WeNanoLight.WeNanoApp
import org.json.JSONObject

class TwilioApiHelper (private var context: Context){

    private var api = API(context)
    /**
     * An empty JSON body used only by shouldVerify, since verify and verifyCode build their own
     * local params maps.
     */
    private val params =  JSONObject()

    fun shouldVerify(completion: (shouldVerify: String?) -> Unit){
        val url = "https://api.tipservice.example" + Consts.TWILIO_SHOULD_VERIFY
        val currentUser = WeNanoApp.firebaseAuth.currentUser
        // getIdToken(true) forces a token refresh; if no user is signed in or the token task
        // fails, nothing is sent and completion is never called.
        currentUser?.getIdToken(true)?.apply {
            this.addOnSuccessListener{
                api.getReq(url, it.token.toString(), params){ res: String?, error: VolleyError ->
                    if (res != null){
                        val resObj = JSONObject(res)
                        // Passes the field through as text rather than parsing it into a boolean,
                        // so callers must interpret the server's string themselves.
                        completion(resObj.getString("shouldVerify"))
                    }else{
                        completion(null)
                    }
                }
            }
        }
    }

    fun verify(phoneNr: String, deviceID: String, completion: (success: Boolean?, error: String?) -> Unit){
        val url = "https://api.tipservice.example" + Consts.TWILIO_VERIFY
        // The Android ID is sent as device ID, not the passed-in value
        val deviceID = Settings.Secure.getString(context.contentResolver,
            Settings.Secure.ANDROID_ID)
        val currentUser = WeNanoApp.firebaseAuth.currentUser
        currentUser?.getIdToken(true)?.apply {
            this.addOnSuccessListener {
                val params = mapOf(
                    "phoneNr" to phoneNr,
                    "version" to CommonHelper.getPackageVersion(context).toString(),
                    "deviceID" to deviceID
                )
                request(
                    url,
                    it,
                    params,
                    completion
                )
            }
        }
    }

    fun verifyCode(phoneNr: String, code: String, deviceID: String, userLocation: LatLng, completion: (success: Boolean?, error: String?) -> Unit){
        // Nothing is sent, and completion is never called, unless UserManager holds a user; that
        // user's accountID goes into the request.
        UserManager.user?.apply user@{
            val url = "https://api.tipservice.example" + Consts.TWILIO_CHECK
            // The Android ID is sent as device ID, not the passed-in value
            val deviceID = Settings.Secure.getString(context.contentResolver,
                Settings.Secure.ANDROID_ID)
            val currentUser = WeNanoApp.firebaseAuth.currentUser
            currentUser?.getIdToken(true)?.apply {
                this.addOnSuccessListener {
                    // postReq2 takes string values only, so the coordinates are converted with
                    // toString, for example latitude 59.91 becomes "59.91".
                    val params = mapOf(
                        "accountID" to this@user.accountID,
                        "phoneNr" to phoneNr,
                        "deviceID" to deviceID,
                        "code" to code,
                        "latitude" to userLocation.latitude.toString(),
                        "longitude" to userLocation.longitude.toString()
                    )
                    request(
                        url,
                        it,
                        params,
                        completion
                    )
                }
            }
        }
    }

    private fun request(url: String, refreshToken: GetTokenResult, params: Map<String, String>, completion: (success: Boolean?, error: String?) -> Unit){
        api.postReq2(url, refreshToken.token.toString(), params) { res: String?, error: VolleyError ->
            if (res != null) {
                val resObj = JSONObject(res)
                // Success is a substring test, so both "success" and "partial_success" give true;
                // the reply must contain both the status and error fields.
                completion(resObj.getString("status").contains("success"), resObj.getString("error"))
            }else{
                // A missing reply gives a null success flag, which callers can tell apart from a
                // false reply sent by the server.
                completion(null, "No response")
            }
        }
    }
}
