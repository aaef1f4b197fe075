/*
 * Registers a promotion purchase: after a Firebase ID token is obtained, posts the promotion,
 * account and device IDs, the block hash and app version, and PromoRegisterBuyResponseHandler
 * reports the reply through completion.
 */
package com.obneren.WeNanoLight.Models

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.GetTokenResult
import com.obneren.WeNanoLight.Helpers.CommonHelper

internal class PromoRegisterBuyTokenListener(
    private val serverRequest: ServerRequest,
    private val promotion: Promotion,
    private val user: User,
    private val blockHash: String,
    private val androidID: String,
    private val url: String,
    val completion: (ServerRequest.PromoBuyResponse) -> Unit):
    OnSuccessListener<GetTokenResult> {
    override fun onSuccess(result: GetTokenResult) {

        // Same fields as the buy check request plus blockHash, passed through as given.
        val args = mapOf(
            "promoID" to promotion.promotionID,
            "accountID" to user.accountID,
            "blockHash" to blockHash,
            "deviceID" to androidID,
            "version" to CommonHelper.getPackageVersion(serverRequest.context).toString()
        )

        // The token travels separately from this form.
        serverRequest.api.postReq2(
            url,
            result.token.toString(),
            args,
            PromoRegisterBuyResponseHandler(this)
        )
    }
}
