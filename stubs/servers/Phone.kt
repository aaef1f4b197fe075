// Stand-in for the phone verification service (https://api.tipservice.example, Consts TWILIO_* paths): should-verify, send code, check code.
package servers

import com.google.firebase.auth.FirebaseAuth
import org.json.JSONObject
import servers.Servers.Reply
import servers.Servers.Request
import servers.Servers.fail
import servers.Servers.ok
import java.security.SecureRandom

/**
 * Setting: [shouldVerify] (system property phone.shouldVerify, default "true"). A sent code goes to the
 * log (System.out) and to [lastCode]; a right code marks the account verified ([verified]), which the
 * backend's twilio/checkVerification answers from. Every call needs a signed-in user's IDToken.
 */
object Phone {
    var shouldVerify = System.getProperty("phone.shouldVerify") ?: "true"
    @Volatile var lastCode: String? = null
    private val codes = HashMap<String, String>()   // phone number -> code
    val verified = HashSet<String>()                // accounts
    private val rnd = SecureRandom()
    private val NUMBER = Regex("^\\+[1-9][0-9]{6,14}$")

    fun reset() = synchronized(this) { codes.clear(); verified.clear(); lastCode = null }

    private fun status(ok: Boolean, error: String) = ok(JSONObject().put("status", if (ok) "success" else "failed").put("error", error))

    fun handle(r: Request): Reply = synchronized(this) {
        if (FirebaseAuth.uidForToken(r.header("IDToken")) == null) return fail(401, "Unauthorized")
        val f = r.form()
        when (r.path) {
            "/v1/twilio/shouldVerify" -> ok(JSONObject().put("shouldVerify", shouldVerify))
            "/v1/twilio/verify" -> {
                val phone = f["phoneNr"].orEmpty().replace(" ", "")
                if (!NUMBER.matches(phone)) return status(false, "Invalid phone number")
                val code = "%06d".format(rnd.nextInt(1_000_000))
                codes[phone] = code; lastCode = code
                println("Phone stand-in: verification code for $phone is $code")
                status(true, "")
            }
            "/v1/twilio/check" -> {
                val phone = f["phoneNr"].orEmpty().replace(" ", "")
                val code = codes[phone] ?: return status(false, "No verification pending for this number")
                if (f["code"] != code) return status(false, "Wrong code")
                codes.remove(phone); verified.add(f["accountID"].orEmpty())
                status(true, "")
            }
            else -> fail(404, "Not found")
        }
    }
}
