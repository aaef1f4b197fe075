/*
 * Once a Firebase ID token arrives, posts a buy URL with account ID and app version for signing;
 * SignBuyRequestResponseHandler returns the signed URL or null through completion.
 */
package com.obneren.WeNanoLight.Models

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.GetTokenResult
import com.obneren.WeNanoLight.Helpers.CommonHelper

internal class SignBuyRequestTokenListener(private val serverRequest: ServerRequest, private val buyUrl: String, private val user: User, private val url: String, val completion: (String?) -> Unit): OnSuccessListener<GetTokenResult> {
    override fun onSuccess(result: GetTokenResult) {

        // The form's "url" is buyUrl, while the url field is the endpoint the request is posted
        // to.
        val args = mapOf(
            "url" to buyUrl,
            "accountID" to user.accountID,
            "version" to CommonHelper.getPackageVersion(serverRequest.context).toString()
        )

        serverRequest.api.postReq2(
            url,
            result.token.toString(),
            args,
            SignBuyRequestResponseHandler(this)
        )
    }
}
