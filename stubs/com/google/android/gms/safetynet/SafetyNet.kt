// Stand-in for play-services-safetynet attestation (SafetyNet, SafetyNetClient, SafetyNetApi.AttestationResponse): a device part that answers attest() with a signed, JWS-shaped token carrying the nonce.
package com.google.android.gms.safetynet

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.KeyGenerator
import javax.crypto.Mac

interface SafetyNetApi {
    class AttestationResponse internal constructor(val jwsResult: String)
}

object SafetyNet {
    /** The device's integrity as the attestation reports it; a run or test may set these false (rooted / uncertified device). */
    @JvmStatic var basicIntegrity = true
    @JvmStatic var ctsProfileMatch = true

    // The attestation key of this process; only verify() below can check a token.
    private val key = KeyGenerator.getInstance("HmacSHA256").generateKey()
    private val b64url = Base64.getUrlEncoder().withoutPadding()

    @JvmStatic
    fun getClient(context: Context) = SafetyNetClient(context)

    private fun mac(data: String) = Mac.getInstance("HmacSHA256").run { init(key); doFinal(data.toByteArray()) }

    internal fun sign(payload: JSONObject): String {
        val head = b64url.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." +
            b64url.encodeToString(payload.toString().toByteArray())
        return head + "." + b64url.encodeToString(mac(head))
    }

    /**
     * For the backend stand-in: the payload of a token made by attest() in this process
     * ({"nonce": base64 of the nonce, "timestampMs", "apkPackageName", "basicIntegrity", "ctsProfileMatch", "evaluationType"}),
     * or null when the token is malformed or its signature does not hold.
     */
    @JvmStatic
    fun verify(jws: String?): JSONObject? {
        val parts = jws?.split('.') ?: return null
        if (parts.size != 3) return null
        val sig = runCatching { Base64.getUrlDecoder().decode(parts[2]) }.getOrNull() ?: return null
        if (!MessageDigest.isEqual(sig, mac(parts[0] + "." + parts[1]))) return null
        return runCatching { JSONObject(String(Base64.getUrlDecoder().decode(parts[1]))) }.getOrNull()
    }
}

class SafetyNetClient internal constructor(private val context: Context) {
    /** Answers on the main looper; fails as the real service does for a nonce under 16 bytes or a missing API key. */
    fun attest(nonce: ByteArray, apiKey: String): Task<SafetyNetApi.AttestationResponse> {
        val source = TaskCompletionSource<SafetyNetApi.AttestationResponse>()
        Handler(Looper.getMainLooper()).post {
            if (nonce.size < 16 || apiKey.isBlank()) {
                source.setException(ApiException(Status(CommonStatusCodes.DEVELOPER_ERROR,
                    if (nonce.size < 16) "nonce must be at least 16 bytes" else "missing API key")))
                return@post
            }
            val payload = JSONObject()
                .put("nonce", Base64.getEncoder().encodeToString(nonce))
                .put("timestampMs", System.currentTimeMillis())
                .put("apkPackageName", context.packageName)
                .put("basicIntegrity", SafetyNet.basicIntegrity)
                .put("ctsProfileMatch", SafetyNet.ctsProfileMatch)
                .put("evaluationType", "BASIC")
            source.setResult(SafetyNetApi.AttestationResponse(SafetyNet.sign(payload)))
        }
        return source.task
    }
}
