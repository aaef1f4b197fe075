/*
 * Once a Firebase ID token is ready, posts a payout request carrying that token plus spot account,
 * receiver, device, verifier and app version fields; the reply goes to a callback built around the
 * caller's completion.
 */
package com.obneren.WeNanoLight.Models

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.GetTokenResult
import com.obneren.WeNanoLight.Helpers.CommonHelper

internal class PayoutRequestTokenListener(
    private val serverRequest: ServerRequest,
    private val spotAccount: String,
    private val receiver: String,
    private val deviceID: String,
    private val user: User,
    private val url: String,
    val completion: (Any?) -> Unit):
    OnSuccessListener<GetTokenResult> {
    override fun onSuccess(result: GetTokenResult) {

        val args = mapOf(
            "spotAccount" to spotAccount,
            "receiver" to receiver,
            "deviceID" to deviceID,
            "verifier" to user.accountID,
            "version" to CommonHelper.getPackageVersion(serverRequest.context).toString()
        )

        // The token is passed as its own argument beside the form, and a null token would be sent
        // as the text "null".
        serverRequest.api.postReq2(
            url,
            result.token.toString(),
            args,
            PayoutRequestResponseCallback(completion)
        )
    }
}
