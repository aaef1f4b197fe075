/*
 * Once a Firebase ID token arrives, posts a promotion's delivery confirmation with promotion,
 * account and device IDs and app version; PromoConfirmDeliveryResponseHandler turns the reply into
 * the completion's result.
 */
package com.obneren.WeNanoLight.Models

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.GetTokenResult
import com.obneren.WeNanoLight.Helpers.CommonHelper

internal class PromoConfirmDeliveryTokenListener(
    private val serverRequest: ServerRequest,
    private val promotion: Promotion,
    private val user: User,
    private val androidID: String,
    private val url: String,
    val completion: (ServerRequest.PromoConfirmDeliveryResponse) -> Unit):
    OnSuccessListener<GetTokenResult> {
    override fun onSuccess(result: GetTokenResult) {

        val args = mapOf(
            "promoID" to promotion.promotionID,
            "accountID" to user.accountID,
            "deviceID" to androidID,
            "version" to CommonHelper.getPackageVersion(serverRequest.context).toString()
        )

        // The handler gets this listener, not the lambda, and calls its completion once per reply.
        serverRequest.api.postReq2(
            url,
            result.token.toString(),
            args,
            PromoConfirmDeliveryResponseHandler(this)
        )
    }
}
