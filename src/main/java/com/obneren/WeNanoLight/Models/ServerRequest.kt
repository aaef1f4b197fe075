/*
 * Wraps the app's backend calls for spot payouts, business promotions, buy-request signing,
 * nonces, chat teleports and notifications in one class whose methods share a single API client.
 * Every method follows the same path: it checks the signed-in state (UserManager.user and/or the
 * Firebase current user), asks Firebase Auth for a force-refreshed ID token, and only inside that
 * token's success listener builds the body and posts it with the token. Most calls use
 * postJsonArrayWrapReq, whose listener splits replies into a JSONArray, a JSONObject or an error
 * string, and each method maps these into its own result type for the caller's completion. Four
 * calls use postReq2 with a map body and ignore the reply. Results arrive asynchronously; when
 * there is no user, or the token fetch does not succeed, the completion is never called.
 */
package com.obneren.WeNanoLight.Models

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.libraries.maps.model.LatLng
import com.google.firebase.auth.GetTokenResult
import com.google.gson.Gson
import com.obneren.WeNanoLight.API.API
import com.obneren.WeNanoLight.API.JSONArrayWrapListener
import com.obneren.WeNanoLight.Business
import com.obneren.WeNanoLight.Helpers.CommonHelper
import com.obneren.WeNanoLight.WeNanoApp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no state between calls beyond the context and the API client. The context is used for
 * reading the secure device ID and the package version each time a request body is built.
 */
class ServerRequest(val context: Context) {

    /**
     * One API client per ServerRequest, built from the same context. Every request below, whether
     * JSON-wrapped or map-based, goes through it.
     */
    var api: API = API(context)

    /**
     * Result of a spot payout. On an array reply, hash holds the array's first element. On an
     * object reply, error and fallback come straight from the server's "error" and "fallback"
     * keys. On a transport error, fallback is set to true and error carries the message.
     */
    data class PayoutResponse(
        val payedOut: Boolean,
        val hash: String,
        val error: String,
        val fallback: Boolean
    )

    /**
     * Asks the server to pay amountNANO from spotAccount to receiver, sending the spot's encrypted
     * seed and iv, the current position, a trail of past positions and an attestation token. The
     * outcome reaches the caller only through completion, as a PayoutResponse built in one of the
     * three listener branches below.
     */
    fun payout(
        spotAccount: String,
        receiver: String,
        amountNANO: Double,
        encryptedSeed: String,
        iv: String,
        latitude: Double,
        longitude: Double,
        locationsData: ArrayList<LatLng>,
        safetyNetToken: String,
        completion: (PayoutResponse) -> (Unit)
    ) {

        val deviceID = WeNanoApp.sPrefs.deviceID
        // ANDROID_ID is read from the secure settings provider. It is a per-device,
        // per-app-signing-key identifier, and the server receives this value under both device-ID
        // keys.
        var deviceIDV2 = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val gson  = Gson()
        // The location trail is serialized to a JSON string now, before the async token request.
        // The body therefore reflects the list as it was at call time, and the trail is sent as a
        // text field rather than as a nested JSON array.
        val locationsJson: String = gson.toJson(locationsData)

        // getIdToken(true) forces a refresh against Firebase rather than returning a cached token.
        // If currentUser is null, the chain short-circuits and no request is made.
        WeNanoApp.firebaseAuth.currentUser?.getIdToken(true)?.addOnSuccessListener(object: OnSuccessListener<GetTokenResult> {

            override fun onSuccess(result: GetTokenResult?) {

                api.postJsonArrayWrapReq("https://api.spotpay.example/v1/spots/payoutAndroid", result!!.token.toString(), JSONObject().also {
                    it.put("account", spotAccount)
                    it.put("receiver", receiver)
                    it.put("deviceID", deviceIDV2)
                    it.put("deviceIDV2", deviceIDV2)
                    // Build.USER is the user name recorded when the system image was built; it is
                    // what goes out under "deviceName".
                    it.put("deviceName", Build.USER)
                    // The amount is scaled by Units.MEGA_NANO_DENOM in BigDecimal arithmetic,
                    // which avoids the rounding of a Double product. toBigInteger then drops any
                    // fractional part, so a product of 12.9 raw units would be sent as "12". The
                    // result is sent as a decimal string, so every digit of a large integer is
                    // kept.
                    it.put("amount", (amountNANO.toBigDecimal().times(Units.MEGA_NANO_DENOM)).toBigInteger().toString())
                    it.put("encryptedSeed", encryptedSeed)
                    it.put("iv", iv)
                    // Always true for this endpoint; payoutBusiness does not send this flag.
                    it.put("spotCheck", true)
                    it.put("latitude", latitude)
                    it.put("longitude", longitude)
                    it.put("locationsData", locationsJson)
                    it.put("attestationToken", safetyNetToken.toString())
                    it.put("wenanoPackage", WeNanoApp.packageName.toString())
                    it.put("version", CommonHelper.getPackageVersion(context).toString())
                }, object: JSONArrayWrapListener {

                    // A transport or HTTP failure is reported as not paid out with fallback=true,
                    // so the caller can take its fallback path.
                    override fun onJSONArrayWrapReqError(errorMsg: String) {
                        completion(PayoutResponse(false, "", errorMsg, true))
                    }

                    // An object reply means the payout did not happen. Both keys must be present
                    // with the right types: "error" must be a String and "fallback" a Boolean, or
                    // the casts throw. For example, {"error":"too far","fallback":false} gives
                    // PayoutResponse(false, "", "too far", false).
                    override fun onJSONArrayWrapReqResponse(response: JSONObject?) {
                        completion(
                            PayoutResponse(
                                false,
                                "",
                                response?.get("error") as String,
                                response!!.get("fallback") as Boolean
                            )
                        )
                    }

                    // An array reply means success: element 0 becomes the hash, and element 1 must
                    // parse as an Integer whose value 1 means fallback. For example, ["ABC…", 1]
                    // gives PayoutResponse(true, "ABC…", "", true), and ["ABC…", 0] gives fallback
                    // false.
                    override fun onJSONArrayWrapReqResponse(response: JSONArray?) {
                        completion(PayoutResponse(true, response!![0].toString(), "", (response!![1] as Int == 1)))
                    }

                })

            }

        })

    }

    /**
     * Files a payout request for a spot under the signed-in user. The caller-supplied deviceID is
     * sent as is. The reply is normalized into a JSONObject with "status" and "message" so the
     * caller handles all three listener outcomes the same way.
     */
    fun payoutRequest(spotAccount: String, receiver: String, deviceID: String, completion: (JSONObject) -> (Unit)) {

        // Without a loaded user, the method returns at once and completion is never called.
        val user = UserManager.user ?: return

        WeNanoApp.firebaseAuth.currentUser?.getIdToken(true)?.addOnSuccessListener(object: OnSuccessListener<GetTokenResult> {

            override fun onSuccess(result: GetTokenResult?) {

                api.postJsonArrayWrapReq("https://api.spotpay.example/v1/spots/payoutRequest", result!!.token.toString(), JSONObject().also {
                    it.put("account", spotAccount)
                    it.put("receiver", receiver)
                    it.put("deviceID", deviceID)
                    it.put("userID", user.userID)
                    it.put("firestoreAccountID", user.accountID)
                    it.put("version", CommonHelper.getPackageVersion(context))
                }, object: JSONArrayWrapListener {
                    // A successful array reply is expected as [status, message] and copied through
                    // untyped. For example, [true, "queued"] becomes
                    // {"status":true,"message":"queued"}.
                    override fun onJSONArrayWrapReqResponse(response: JSONArray?) {
                        completion(JSONObject().also {
                            it.put("status", response!![0])
                            it.put("message", response!![1])
                        })
                    }

                    // An object reply is treated as a failure whatever its contents, and the fixed
                    // message "Request error" is reported.
                    override fun onJSONArrayWrapReqResponse(response: JSONObject?) {
                        completion(JSONObject().also {
                            it.put("status", false)
                            it.put("message", "Request error")
                        })
                    }

                    override fun onJSONArrayWrapReqError(errorMsg: String) {
                        completion(JSONObject().also {
                            it.put("status", false)
                            it.put("message", errorMsg)
                        })
                    }
                })

            }

        })

    }

    /**
     * Asks whether the signed-in account, on this device, may take a payout from the given spot.
     * The answer comes back as a (Boolean, String) pair.
     */
    fun checkPayoutRequest(spot: Spot, completion: (Boolean, String) -> (Unit)) {

        val user = UserManager.user ?: return

        val deviceIDV2 = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        WeNanoApp.firebaseAuth.currentUser?.getIdToken(true)?.addOnSuccessListener(object: OnSuccessListener<GetTokenResult> {

            override fun onSuccess(result: GetTokenResult?) {

                api.postJsonArrayWrapReq("https://api.spotpay.example/v1/spots/payoutCheckRequest", result!!.token.toString(), JSONObject().also {

                    it.put("accountID", user.accountID)
                    it.put("deviceID", deviceIDV2)
                    it.put("spotAccount", spot.spotAccount)
                    it.put("version", CommonHelper.getPackageVersion(context))

                }, object: JSONArrayWrapListener {

                    // The array reply must be [Boolean, String]; other element types make the
                    // casts throw. For example, [false, "Already paid today"] calls
                    // completion(false, "Already paid today").
                    override fun onJSONArrayWrapReqResponse(response: JSONArray?) {
                        completion((response!![0] as Boolean), (response!![1] as String))
                    }

                    // Any object reply is reported as a refusal with the fixed text "Internal
                    // Error.", and the server's body is not read.
                    override fun onJSONArrayWrapReqResponse(response: JSONObject?) {
                        completion(false, "Internal Error.")
                    }

                    override fun onJSONArrayWrapReqError(errorMsg: String) {
                        completion(false, errorMsg)
                    }
                })

            }

        })

    }

    /**
     * Asks the verification endpoint whether the signed-in account on this device has completed
     * verification. It uses the same [Boolean, String] reply contract and the same failure mapping
     * as checkPayoutRequest.
     */
    fun checkVerification(completion: (Boolean, String) -> (Unit)) {

        val user = UserManager.user ?: return

        val deviceIDV2 = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        WeNanoApp.firebaseAuth.currentUser?.getIdToken(true)?.addOnSuccessListener(object: OnSuccessListener<GetTokenResult> {

            override fun onSuccess(result: GetTokenResult?) {

                api.postJsonArrayWrapReq("https://api.spotpay.example/v1/twilio/checkVerification", result!!.token.toString(), JSONObject().also {

                    it.put("accountID", user.accountID)
                    it.put("deviceID", deviceIDV2)
                    it.put("version", CommonHelper.getPackageVersion(context))

                }, object: JSONArrayWrapListener {

                    override fun onJSONArrayWrapReqResponse(response: JSONArray?) {
                        completion((response!![0] as Boolean), (response!![1] as String))
                    }

                    override fun onJSONArrayWrapReqResponse(response: JSONObject?) {
                        completion(false, "Internal Error.")
                    }

                    override fun onJSONArrayWrapReqError(errorMsg: String) {
                        completion(false, errorMsg)
                    }
                })

            }

        })

    }

    /**
     * Asks the server to refund a spot, sending the spot's account, encrypted seed and iv as a map
     * body through postReq2. There is no completion, so a caller cannot learn whether the refund
     * went through.
     */
    fun refundSpot(spot: Spot) {

        WeNanoApp.firebaseAuth.currentUser?.getIdToken(true)?.addOnSuccessListener(object : OnSuccessListener<GetTokenResult> {

            override fun onSuccess(result: GetTokenResult?) {

                // All four values are placed in a Map<String, Any>. The version is converted to a
                // String here, whereas the JSON bodies put the raw value.
                val payload: Map<String, Any> = mapOf(
                    "account"       to spot.spotAccount,
                    "encryptedSeed" to spot.encryptedSeed,
                    "iv"            to spot.iv,
                    "version"        to CommonHelper.getPackageVersion(context).toString()
                )

                val url = "https://api.spotpay.example/v1/spots/refund"
                // the server's answer is not used
                api.postReq2(url, result!!.token.toString(), payload) { _, _ -> }
            }

        })

    }

    /**
     * Sends the same account, encrypted seed, iv and version body as refundSpot, but to the
     * pending endpoint. There is no completion and the reply is ignored.
     */
    fun checkPendingServer(spot: Spot) {

        WeNanoApp.firebaseAuth.currentUser?.getIdToken(true)?.addOnSuccessListener(object : OnSuccessListener<GetTokenResult> {

            override fun onSuccess(result: GetTokenResult?) {

                val payload: Map<String, Any> = mapOf(
                    "account"       to spot.spotAccount,
                    "encryptedSeed" to spot.encryptedSeed,
                    "iv"            to spot.iv,
                    "version"        to CommonHelper.getPackageVersion(context).toString()
                )

                val url = "https://api.spotpay.example/v1/spots/pending"
                // the server's answer is not used
                api.postReq2(url, result!!.token.toString(), payload) { _, _ -> }

            }

        })

    }

    /**
     * Requests a payout from a business spot. It carries the same device, location-trail and
     * attestation fields as payout, plus the business id and a secret word, and it sends no
     * amount. The caller receives raw JSON rather than a typed result.
     */
    fun payoutBusiness(
        businessID: String,
        spotAccount: String,
        receiver: String,
        latitude: Double,
        longitude: Double,
        secretWord: String,
        locationsData: ArrayList<LatLng>,
        safetyNetToken: String,
        completion: (JSONObject) -> (Unit)
    ) {

        var deviceIDV2 = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val gson  = Gson()
        // As in payout, the trail is frozen as a JSON string before the token request starts.
        val locationsJson: String = gson.toJson(locationsData)

        WeNanoApp.firebaseAuth.currentUser?.getIdToken(true)?.addOnSuccessListener(object: OnSuccessListener<GetTokenResult> {

            override fun onSuccess(result: GetTokenResult?) {

                api.postJsonArrayWrapReq("https://api.spotpay.example/v1/business/getPayout", result!!.token.toString(), JSONObject().also {

                    it.put("id", businessID)
                    it.put("account", spotAccount)
                    it.put("receiver", receiver)
                    it.put("deviceID", deviceIDV2)
                    it.put("deviceIDV2", deviceIDV2)
                    it.put("deviceName", Build.USER)
                    it.put("secretWord", secretWord)
                    it.put("latitude", latitude)
                    it.put("longitude", longitude)
                    it.put("locationsData", locationsJson)
                    it.put("attestationToken", safetyNetToken.toString())
                    it.put("wenanoPackage", WeNanoApp.packageName.toString())
                    it.put("version", CommonHelper.getPackageVersion(context))

                }, object: JSONArrayWrapListener{

                    // The server's object is handed to the caller unchanged, so the caller must
                    // read its keys itself.
                    override fun onJSONArrayWrapReqResponse(data: JSONObject?) {

                        completion(data!!)

                    }

                    // The error is shaped like a failed payout, {"payedOut":false,"error":msg}, so
                    // the caller can read a failure the same way as a server object.
                    override fun onJSONArrayWrapReqError(errorMsg: String) {

                        completion(JSONObject().also {
                            it.put("payedOut", false)
                            it.put("error", errorMsg)
                        })

                    }

                    // An array reply is dropped, so completion is not called in that case.
                    override fun onJSONArrayWrapReqResponse(data: JSONArray?) {}

                })

            }

        })

    }

    /**
     * Outcome of joining a promotion: signedUp comes from the server's "signedUp" key and error
     * from its "error" key.
     */
    data class SignupResponse(
        val signedUp: Boolean,
        val error: String
    )

    /**
     * Signs the current user up for a business promotion, identifying the business by its ID and
     * sending the device ID and position. Only object replies and errors reach completion.
     */
    fun signUpPromo(promotion: Promotion, business: Business, latitude: Double, longitude: Double, completion: (SignupResponse) -> Unit) {

        val user = UserManager.user ?: return
        val deviceIDV2 = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val gson  = Gson()

        WeNanoApp.firebaseAuth.currentUser?.getIdToken(true)?.addOnSuccessListener(object: OnSuccessListener<GetTokenResult> {

            override fun onSuccess(result: GetTokenResult?) {

                api.postJsonArrayWrapReq("https://api.spotpay.example/v1/business/signupPromo", result!!.token.toString(), JSONObject().also {

                    it.put("userID", user.userID)
                    it.put("promotionID", promotion.promotionID)
                    it.put("accountID", user.accountID)
                    it.put("firestoreID", business.ID)
                    it.put("deviceIDV2", deviceIDV2)
                    it.put("deviceName", Build.USER)
                    it.put("latitude", latitude)
                    it.put("longitude", longitude)
                    it.put("wenanoPackage", WeNanoApp.packageName.toString())
                    it.put("version", CommonHelper.getPackageVersion(context))

                }, object: JSONArrayWrapListener{

                    // The object must contain a Boolean "signedUp" and a String "error"; a missing
                    // key makes get throw, and a wrong type makes the cast throw.
                    override fun onJSONArrayWrapReqResponse(data: JSONObject?) {

                        completion(SignupResponse(
                            data!!.get("signedUp") as Boolean,
                            data!!.get("error") as String
                        ))

                    }

                    override fun onJSONArrayWrapReqError(errorMsg: String) {

                        completion(SignupResponse(false, errorMsg))

                    }

                    override fun onJSONArrayWrapReqResponse(data: JSONArray?) {}

                })

            }

        })

    }

    /**
     * Shared by promoBuyCheck and promoRegisterBuy. Both read the same "validForBuy" and "error"
     * keys from the server's object.
     */
    data class PromoBuyResponse(
        val validForBuy: Boolean,
        val error: String
    )

    /**
     * Asks whether the signed-in account on this device may buy into a promotion, before any
     * purchase is made.
     */
    fun promoBuyCheck(promotion: Promotion, completion: (PromoBuyResponse) -> Unit) {

        val user = UserManager.user ?: return
        val deviceIDV2 = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val gson  = Gson()

        WeNanoApp.firebaseAuth.currentUser?.getIdToken(true)?.addOnSuccessListener(object: OnSuccessListener<GetTokenResult> {

            override fun onSuccess(result: GetTokenResult?) {

                api.postJsonArrayWrapReq("https://api.spotpay.example/v1/business/canbuyPromo", result!!.token.toString(), JSONObject().also {

                    it.put("promotionID", promotion.promotionID)
                    it.put("accountID", user.accountID)
                    it.put("deviceIDV2", deviceIDV2)
                    it.put("wenanoPackage", WeNanoApp.packageName.toString())
                    it.put("version", CommonHelper.getPackageVersion(context))

                }, object: JSONArrayWrapListener{

                    // Same parsing contract as signUpPromo: a Boolean "validForBuy" and a String
                    // "error" are both required.
                    override fun onJSONArrayWrapReqResponse(data: JSONObject?) {

                        completion(PromoBuyResponse(
                            data!!.get("validForBuy") as Boolean,
                            data!!.get("error") as String
                        ))

                    }

                    override fun onJSONArrayWrapReqError(errorMsg: String) {

                        completion(PromoBuyResponse(false, errorMsg))

                    }

                    override fun onJSONArrayWrapReqResponse(data: JSONArray?) {}

                })

            }

        })

    }

    /**
     * Registers a completed buy-in for a promotion by sending the block hash of the payment. It
     * reports back with the same PromoBuyResponse shape as the pre-purchase check.
     */
    fun promoRegisterBuy(promotion: Promotion, blockHash: String, completion: (PromoBuyResponse) -> Unit) {

        val user = UserManager.user ?: return
        val deviceIDV2 = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        WeNanoApp.firebaseAuth.currentUser?.getIdToken(true)?.addOnSuccessListener(object: OnSuccessListener<GetTokenResult> {

            override fun onSuccess(result: GetTokenResult?) {

                api.postJsonArrayWrapReq("https://api.spotpay.example/v1/business/registerPromoBuyin", result!!.token.toString(), JSONObject().also {

                    it.put("promotionID", promotion.promotionID)
                    it.put("accountID", user.accountID)
                    it.put("blockHash", blockHash)
                    it.put("deviceIDV2", deviceIDV2)
                    it.put("wenanoPackage", WeNanoApp.packageName.toString())
                    it.put("version", CommonHelper.getPackageVersion(context))

                }, object: JSONArrayWrapListener{

                    // The reply is read with the same "validForBuy"/"error" keys as promoBuyCheck.
                    override fun onJSONArrayWrapReqResponse(data: JSONObject?) {

                        completion(PromoBuyResponse(
                            data!!.get("validForBuy") as Boolean,
                            data!!.get("error") as String
                        ))

                    }

                    override fun onJSONArrayWrapReqError(errorMsg: String) {

                        completion(PromoBuyResponse(false, errorMsg))

                    }

                    override fun onJSONArrayWrapReqResponse(data: JSONArray?) {}

                })

            }

        })

    }

    /**
     * A plain class with a nullable error, unlike the other result types. Error replies fill error
     * with the message, while object replies fill it from the "error" key.
     */
    class PromoConfirmDeliveryResponse(
        var confirmed: Boolean,
        var error: String?
    )

    /**
     * Tells the server that the signed-in account's promotion has been delivered, and reports
     * whether the server confirmed it.
     */
    fun promoConfirmDelivery(promotion: Promotion, completion: (PromoConfirmDeliveryResponse) -> Unit) {

        val user = UserManager.user ?: return
        val deviceIDV2 = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        WeNanoApp.firebaseAuth.currentUser?.getIdToken(true)?.addOnSuccessListener(object: OnSuccessListener<GetTokenResult> {

            override fun onSuccess(result: GetTokenResult?) {

                api.postJsonArrayWrapReq("https://api.spotpay.example/v1/business/confirmPromoDelivered", result!!.token.toString(), JSONObject().also {

                    it.put("promotionID", promotion.promotionID)
                    it.put("accountID", user.accountID)
                    it.put("deviceIDV2", deviceIDV2)
                    it.put("wenanoPackage", WeNanoApp.packageName.toString())
                    it.put("version", CommonHelper.getPackageVersion(context))

                }, object: JSONArrayWrapListener{

                    // Requires a Boolean "confirmed" and a String "error" in the reply object.
                    override fun onJSONArrayWrapReqResponse(data: JSONObject?) {

                        completion(PromoConfirmDeliveryResponse(
                            data!!.get("confirmed") as Boolean,
                            data!!.get("error") as String
                        ))

                    }

                    override fun onJSONArrayWrapReqError(errorMsg: String) {

                        completion(PromoConfirmDeliveryResponse(false, errorMsg))

                    }

                    override fun onJSONArrayWrapReqResponse(data: JSONArray?) {}

                })

            }

        })

    }

    /**
     * Notifies the server that a promotion has ended, using a map body with account, promotion ID
     * and version. There is no completion and the reply is ignored.
     */
    fun promoEnded(promotion: Promotion) {

        val user = UserManager.user ?: return
        WeNanoApp.firebaseAuth.currentUser?.getIdToken(true)?.addOnSuccessListener(object : OnSuccessListener<GetTokenResult> {

            override fun onSuccess(result: GetTokenResult?) {

                val payload: Map<String, Any> = mapOf(
                    "accountID" to user.accountID,
                    "promoID"   to promotion.promotionID,
                    "version"   to CommonHelper.getPackageVersion(context).toString()
                )

                val url = "https://api.spotpay.example/v1/business/endedPromo"
                // the server's answer is not used
                api.postReq2(url, result!!.token.toString(), payload) { _, _ -> }

            }

        })

    }

    /**
     * Result of a sign-up count query. On error, signups is 0 and success is false, so a caller
     * should check success before trusting the count.
     */
    data class GetSignupsResponse(
        var success: Boolean,
        var error: String,
        var signups: Int
    )

    /**
     * Fetches how many users have signed up for a promotion, on behalf of the signed-in account.
     */
    fun getSignups(promotion: Promotion, completion: (GetSignupsResponse) -> Unit) {

        val user = UserManager.user ?: return

        WeNanoApp.firebaseAuth.currentUser?.getIdToken(true)?.addOnSuccessListener(object: OnSuccessListener<GetTokenResult> {

            override fun onSuccess(result: GetTokenResult?) {

                api.postJsonArrayWrapReq("https://api.spotpay.example/v1/business/getSignups", result!!.token.toString(), JSONObject().also {

                    it.put("promotionID", promotion.promotionID)
                    it.put("accountID", user.accountID)
                    it.put("wenanoPackage", WeNanoApp.packageName.toString())
                    it.put("version", CommonHelper.getPackageVersion(context))

                }, object: JSONArrayWrapListener{

                    // "signups" must parse as an Integer. org.json on Android yields Integer for
                    // whole numbers that fit in an int, so a reply such as
                    // {"success":true,"error":"","signups":7} gives GetSignupsResponse(true, "",
                    // 7). A value beyond int range would come back as a Long and fail the cast.
                    override fun onJSONArrayWrapReqResponse(data: JSONObject?) {

                        completion(GetSignupsResponse(
                            data!!.get("success") as Boolean,
                            data!!.get("error") as String,
                            data!!.get("signups") as Int
                        ))

                    }

                    override fun onJSONArrayWrapReqError(errorMsg: String) {

                        completion(GetSignupsResponse(false, errorMsg, 0))

                    }

                    override fun onJSONArrayWrapReqResponse(data: JSONArray?) {}

                })

            }

        })

    }

    /**
     * Has the server sign a buy URL and returns the signature string. An empty string stands for
     * failure: it is returned on errors and on array replies, so the caller should treat "" as
     * having no signature.
     */
    fun signBuyRequest(buyUrl: String, completion: (String) -> Unit) {

        val user = UserManager.user ?: return

        WeNanoApp.firebaseAuth.currentUser?.getIdToken(true)?.addOnSuccessListener(object: OnSuccessListener<GetTokenResult> {

            override fun onSuccess(result: GetTokenResult?) {

                api.postJsonArrayWrapReq("https://api.spotpay.example/v1/moonPay/signBuyRequest", result!!.token.toString(), JSONObject().also {

                    it.put("url", buyUrl)
                    it.put("accountID", user.accountID)
                    it.put("wenanoPackage", WeNanoApp.packageName.toString())
                    it.put("version", CommonHelper.getPackageVersion(context))

                }, object: JSONArrayWrapListener{

                    // A successful reply must be an object with a String "signature".
                    override fun onJSONArrayWrapReqResponse(data: JSONObject?) {

                        completion(data!!.get("signature") as String)

                    }

                    override fun onJSONArrayWrapReqError(errorMsg: String) {

                        completion("")

                    }

                    override fun onJSONArrayWrapReqResponse(data: JSONArray?) {
                        completion("")
                    }

                })

            }

        })

    }

    /**
     * Requests a fresh nonce for this account and device. As with signBuyRequest, "" is passed to
     * completion for errors and array replies, and a caller must check for it before using the
     * nonce.
     */
    fun getNonce(completion: (String) -> (Unit)) {

        val user = UserManager.user ?: return
        val deviceIDV2 = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        WeNanoApp.firebaseAuth.currentUser?.getIdToken(true)?.addOnSuccessListener(object: OnSuccessListener<GetTokenResult> {

            override fun onSuccess(result: GetTokenResult?) {

                api.postJsonArrayWrapReq("https://api.spotpay.example/v1/spots/generateNonce", result!!.token.toString(), JSONObject().also {

                    it.put("accountID", user.accountID)
                    it.put("deviceID", deviceIDV2)
                    it.put("wenanoPackage", WeNanoApp.packageName.toString())
                    it.put("version", CommonHelper.getPackageVersion(context))

                }, object: JSONArrayWrapListener{

                    override fun onJSONArrayWrapReqResponse(data: JSONObject?) {

                        completion(data!!.get("nonce") as String)

                    }

                    override fun onJSONArrayWrapReqError(errorMsg: String) {
                        completion("")
                    }

                    override fun onJSONArrayWrapReqResponse(data: JSONArray?) {
                        completion("")
                    }

                })

            }

        })

    }

    /**
     * Result of a teleport buy-in or check. Only success is required. The other fields default to
     * null, and error is set only on the error path.
     */
    data class TeleportResponse(
        var success: Boolean,
        var timeData: Double? = null,
        var price: Double? = null,
        var cut: Double? = null,
        var error: String? = null
    )

    /**
     * Buys teleport time for a spot: duration is sent as "hours" and amount as given. On an object
     * reply, only success, timeData and price are filled in, and cut stays null.
     */
    fun spotchatBuyinTeleport(spot: Spot, amount: Double, duration: Double, blockHash: String, completion: (TeleportResponse) -> Unit) {

        val user = UserManager.user ?: return

        WeNanoApp.firebaseAuth.currentUser?.getIdToken(true)?.addOnSuccessListener(object: OnSuccessListener<GetTokenResult> {

            override fun onSuccess(result: GetTokenResult?) {

                api.postJsonArrayWrapReq("https://api.spotpay.example/v1/spotchat/buyinTeleport", result!!.token.toString(), JSONObject().also {

                    it.put("accountID", user.accountID)
                    it.put("spotID", spot.spotAccount)
                    it.put("hours", duration)
                    it.put("amount", amount)
                    it.put("wenanoPackage", WeNanoApp.packageName.toString())
                    it.put("version", CommonHelper.getPackageVersion(context))

                }, object: JSONArrayWrapListener{

                    override fun onJSONArrayWrapReqResponse(data: JSONObject?) {


                        // timeData and price must parse as Doubles. Android's org.json parses a
                        // number written without a decimal point or exponent (for example 3) as
                        // Integer, so the server must send 3.0 for these casts to succeed.
                        completion(TeleportResponse(
                            data!!.get("success") as Boolean,
                            data!!.get("timeData") as Double,
                            data!!.get("price") as Double
                        ))

                    }

                    override fun onJSONArrayWrapReqError(errorMsg: String) {

                        completion(TeleportResponse(
                            false,
                            null,
                            null,
                            null,
                            errorMsg
                        ))

                    }

                    override fun onJSONArrayWrapReqResponse(data: JSONArray?) {}

                })

            }

        })

    }

    /**
     * Queries the current teleport state for the signed-in account at a spot. Unlike the buy-in,
     * it also fills in the "cut" value.
     */
    fun spotchatCheckTeleport(spot: Spot, completion: (TeleportResponse) -> Unit) {

        val user = UserManager.user ?: return

        WeNanoApp.firebaseAuth.currentUser?.getIdToken(true)?.addOnSuccessListener(object: OnSuccessListener<GetTokenResult> {

            override fun onSuccess(result: GetTokenResult?) {

                api.postJsonArrayWrapReq("https://api.spotpay.example/v1/spotchat/checkTeleport", result!!.token.toString(), JSONObject().also {

                    it.put("accountID", user.accountID)
                    it.put("spotID", spot.spotAccount)
                    it.put("wenanoPackage", WeNanoApp.packageName.toString())
                    it.put("version", CommonHelper.getPackageVersion(context))

                }, object: JSONArrayWrapListener{

                    override fun onJSONArrayWrapReqResponse(data: JSONObject?) {

                        // All four keys are required. The three numeric ones must parse as
                        // Doubles; for example
                        // {"success":true,"timeData":2.0,"price":0.5,"cut":0.05} maps field for
                        // field.
                        completion(TeleportResponse(
                            data!!.get("success") as Boolean,
                            (data!!.get("timeData") as Double),
                            (data!!.get("price") as Double),
                            (data!!.get("cut") as Double)
                        ))

                    }

                    override fun onJSONArrayWrapReqError(errorMsg: String) {

                        completion(TeleportResponse(
                            false,
                            null,
                            null,
                            null,
                            errorMsg
                        ))

                    }

                    override fun onJSONArrayWrapReqResponse(data: JSONArray?) {}

                })

            }

        })

    }

    /**
     * Asks the server to push a notification to receiveAccount. It runs only when UserManager has
     * a user, though no user field goes into the body. Unlike the other map-based calls, it sends
     * no version, and the reply is ignored.
     */
    fun sendBasicNotification(id: String, title: String, type: String, receiveAccount: String, message: String) {

        val user = UserManager.user ?: return

        WeNanoApp.firebaseAuth.currentUser?.getIdToken(true)?.addOnSuccessListener(object : OnSuccessListener<GetTokenResult> {

            override fun onSuccess(result: GetTokenResult?) {

                val payload: Map<String, Any> = mapOf(
                    "id"             to id,
                    "title"          to title,
                    "type"           to type,
                    "receiveAccount" to receiveAccount,
                    "message"        to message
                )

                val url = "https://api.spotpay.example/v1/notify/basicNotification"
                // the server's answer is not used
                api.postReq2(url, result!!.token.toString(), payload) { _, _ -> }

            }

        })

    }

}
