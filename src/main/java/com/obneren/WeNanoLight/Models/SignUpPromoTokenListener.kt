/*
 * Signs a user up for a promotion at a business: once a Firebase ID token arrives, posts
 * promotion, account, business and device IDs, nickname, app version and location, and
 * SignUpPromoResponseHandler turns the reply into completion's SignupResponse.
 */
package com.obneren.WeNanoLight.Models

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.GetTokenResult
import com.obneren.WeNanoLight.Business
import com.obneren.WeNanoLight.Helpers.CommonHelper

internal class SignUpPromoTokenListener(
    private val serverRequest: ServerRequest,
    private val promotion: Promotion,
    private val user: User,
    private val business: Business,
    private val androidID: String,
    private val latitude: Double,
    private val longitude: Double,
    private val url: String,
    val completion: (ServerRequest.SignupResponse) -> Unit):
    OnSuccessListener<GetTokenResult> {
    override fun onSuccess(result: GetTokenResult) {

        // Latitude and longitude go as Double.toString text, so 52.5 becomes "52.5" and 0.0001
        // becomes "1.0E-4".
        val args = mapOf(
            "promoID" to promotion.promotionID,
            "accountID" to user.accountID,
            "nickName" to user.nickName,
            "businessID" to business.ID,
            "deviceID" to androidID,
            "version" to CommonHelper.getPackageVersion(serverRequest.context).toString(),
            "latitude" to latitude.toString(),
            "longitude" to longitude.toString()
        )

        serverRequest.api.postReq2(
            url,
            result.token.toString(),
            args,
            SignUpPromoResponseHandler(this)
        )
    }
}
