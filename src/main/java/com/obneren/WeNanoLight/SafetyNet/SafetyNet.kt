package com.obneren.WeNanoLight.SafetyNet

import android.app.Activity
import com.google.android.gms.safetynet.SafetyNetApi
import java.security.SecureRandom

/**
 * One SafetyNet attestation of this device. The nonce is the prefix (the user's uid) followed by
 * random bytes, so the server can tie the signed result to the user and to this request.
 */
class SafetyNet(
    private val noncePrefix: String,
    private val activity: Activity,
    private val onSuccess: (SafetyNetApi.AttestationResponse) -> Unit,
    private val onFailure: (Exception) -> Unit
) {

    fun start() {
        val random = ByteArray(24).also { SecureRandom().nextBytes(it) }
        val nonce = noncePrefix.toByteArray() + random
        com.google.android.gms.safetynet.SafetyNet.getClient(activity).attest(nonce, API_KEY)
            .addOnSuccessListener { onSuccess(it) }
            .addOnFailureListener { onFailure(it) }
    }

    companion object {
        private const val API_KEY = "YOUR_SAFETYNET_API_KEY"
    }
}
