package com.obneren.WeNanoLight

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.hardware.biometrics.BiometricManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.obneren.WeNanoLight.API.API
import com.obneren.WeNanoLight.Crypto.CryptHelper
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.AccountValidator
import com.obneren.WeNanoLight.Helpers.SpotHelper
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotChat
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.Spot.SpotCreator
import com.rotilho.jnano.commons.NanoAccounts
import com.rotilho.jnano.commons.NanoAmount
import com.rotilho.jnano.commons.NanoBlocks
import com.rotilho.jnano.commons.NanoHelper
import com.rotilho.jnano.commons.NanoKeys
import com.rotilho.jnano.commons.NanoSignatures
import nano.node.NanoNode
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import java.math.BigInteger
import java.util.concurrent.TimeUnit

/** A registered user, made the way RegisterActivity makes one, through the app's FirebaseHelper. */
object Fixtures {

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The device's Google Play services and Play Store, signed with Google's certificate (read from play-services-basement). */
    fun playServices() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val google = Class.forName("com.google.android.gms.common.zzl").getDeclaredField("zza").apply { isAccessible = true }.get(null) as Array<*>
        val cert = Class.forName("com.google.android.gms.common.zzk").getDeclaredMethod("zzc").apply { isAccessible = true }.invoke(google[0]) as ByteArray
        for (name in listOf("com.google.android.gms", "com.android.vending")) pm.installPackage(PackageInfo().apply {
            packageName = name; @Suppress("DEPRECATION") versionCode = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE
            signatures = arrayOf(Signature(cert)); applicationInfo = ApplicationInfo().apply { packageName = name; enabled = true }
        })
    }

    fun account(seedHex: String): String =
        NanoAccounts.createAccount(NanoKeys.createPublicKey(NanoKeys.createPrivateKey(NanoHelper.toByteArray(seedHex), 0)))

    /** Signs the user up and in, writes people/ and users/, and stores the seed as a finished sign-in does. */
    fun registerUser(seedHex: String, nickName: String, signIn: Boolean = true): User {
        val seed = NanoHelper.toByteArray(seedHex)
        val account = account(seedHex)
        val auth = FirebaseAuth.getInstance()
        val result = auth.createUserWithEmailAndPassword(AccountValidator.accountToEmail(account), CryptHelper().generatePassword(seed)).result
        val person = Person(account, nickName, "", true, false, null, 0, "", "", false, false,
            System.currentTimeMillis() / 1000.0, false, "", "", "")
        val user = User(result.user!!.uid, "device", nickName, AccountValidator.accountToEmail(account), account, 0, "", false,
            0.01, 0.0001, false, 0, false, false, person, "", false, false)
        val fb = FirebaseHelper()
        fb.addPersonToDB(person) {}
        fb.addUserToDB(user) {}
        idle()
        if (signIn) {
            WeNanoApp.sPrefs.seed = seed
            WeNanoApp.sPrefs.account = account
        } else {
            auth.signOut()
        }
        return user
    }

    // ---- the device: looper, screens, views, popups ----

    /** Idles the main looper while replies from other threads (Volley, the servers) come in, until [done]; fails after 30 s. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The device has a screen lock and an enrolled fingerprint (the biometric prompt is really shown), and grants [permissions]. */
    fun secureDevice(vararg permissions: String) {
        val app = RuntimeEnvironment.getApplication()
        ShadowBiometricPrompt.reset()
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        if (permissions.isNotEmpty()) shadowOf(app).grantPermissions(*permissions)
    }

    /** The device's GPS reports a fix at [latitude], [longitude]. */
    fun simulateLocation(latitude: Double, longitude: Double) {
        val gps = Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; this.longitude = longitude; time = System.currentTimeMillis() }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(gps)
    }

    /** The screen [intent] names, started and resumed as Android would. */
    fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
    }

    /** Opens [url] as a tapped link, on the screen Android picks for it; returns the last screen of the back stack the app builds. */
    fun openLink(url: String): Activity {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        val handler = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)?.activityInfo
            ?: throw AssertionError("no screen opens $url")
        val splash = launch(intent.setClassName(handler.packageName, handler.name))
        var stack: List<Intent> = emptyList()
        waitFor("the link's screens") { stack = generateSequence { shadowOf(splash).nextStartedActivity }.toList(); stack.size > 1 }
        return launch(stack.first())
    }

    /** The next screen [from] starts. */
    fun nextIntent(from: Activity): Intent {
        var intent: Intent? = null
        waitFor("a screen started from ${from.javaClass.simpleName}") { intent = shadowOf(from).nextStartedActivity; intent != null }
        return intent!!
    }

    /** The next screen [from] starts, launched. */
    fun next(from: Activity) = launch(nextIntent(from))

    /** From the launcher to the dashboard, as the signed-in user. */
    fun startApp(): DashboardActivity {
        var screen = launch(Intent(Intent.ACTION_MAIN).setClassName(BuildConfig.APPLICATION_ID, BuildConfig.APPLICATION_ID + ".SplashscreenActivity"))
        while (screen !is DashboardActivity) screen = next(screen)
        return screen
    }

    /** The intent the chat list opens [spot]'s hub with from [from]: the spot's annotation, its chat and the user's subscription. */
    fun hubIntent(from: Activity, spot: Spot): Intent {
        var intent: Intent? = null
        SpotHelper.getSpotAnnotation(WeNanoApp.sPrefs.deviceID, spot, true) { annotation ->
            FirebaseHelper().getSubscribedSpot(spot.spotAccount) { subscription ->
                intent = Intent(from, SpothubActivity::class.java).putExtra("spotAnnotation", annotation)
                    .putExtra("spotChat", SpotChat(spot, null, 0.0, false)).putExtra("spotChatSubscription", subscription)
            }
        }
        waitFor("the hub's extras") { intent != null }
        return intent!!
    }

    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** The list's rows once it holds [count] items, laid out on a phone-sized screen. */
    fun rows(list: RecyclerView, count: Int): List<View> {
        waitFor("$count rows") { list.adapter?.itemCount == count }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The showing popup with a [header] view (reading [wanted], if given). */
    fun popup(header: Int, wanted: String? = null): View {
        val app = RuntimeEnvironment.getApplication()
        var view: View? = null
        try {
            waitFor("popup ${wanted ?: ""}") {
                view = shadowOf(app).latestPopupWindow?.takeIf { it.isShowing }?.contentView
                view?.findViewById<TextView>(header) != null && (wanted == null || text(view!!, header) == wanted)
            }
        } catch (e: AssertionError) {
            val last = shadowOf(app).latestPopupWindow?.contentView
            throw AssertionError(e.message + ": the last popup shows " +
                listOf(R.id.standardpopup_header, R.id.standardpopup_description).map { last?.findViewById<TextView>(it)?.text })
        }
        return view!!
    }

    // ---- the data ----

    fun doc(path: String) = FirebaseFirestore.getInstance().collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/')).get().result

    /** [user]'s profile picture, one [colour]: PNGs in Storage, named in the person record as the profile screen names them. */
    fun profilePicture(user: User, colour: Int) {
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val paths = listOf("small", "big").associateWith { "/people/${user.accountID}/$it.png" }
        paths.values.forEach { FirebaseStorage.getInstance().reference.child(it).putBytes(png.toByteArray()) }
        FirebaseFirestore.getInstance().collection("people").document(user.accountID).update(mapOf("imageSmall" to paths["small"], "imageBig" to paths["big"]))
        idle()
    }

    /** Whether [v] shows a picture of one [colour] (Picasso's dispatcher batches its results for 200 ms of the device's clock). */
    fun shows(v: ImageView, colour: Int): Boolean {
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
        return (v.drawable as? BitmapDrawable)?.bitmap?.getPixel(5, 5) == colour
    }

    /** A 7-day spot "Fountain" with a 100 m range that [host] (signed in with [hostSeed]) makes through the backend's
     *  spots/create, paid 1 Nano by genesis and activated; [userSeed] is signed in again and the app's user kept. */
    fun spot(host: User, hostSeed: String, userSeed: String, latitude: Double, longitude: Double, chat: String = "Open",
             restricted: Boolean = false, contentType: String = "", instructions: String = "",
             allowContent: Boolean = false, moderate: Boolean = false, marketplace: Boolean = false): Spot {
        val signedIn = UserManager.user
        UserManager.user = host
        signIn(hostSeed)
        var address: String? = null
        SpotCreator(API(RuntimeEnvironment.getApplication())).create("Fountain", 1.0, 0.1, 7, latitude, longitude, 100, 1, true, chat,
            restricted, restricted, contentType, instructions, false, allowContent, moderate, marketplace, false, { address = it }, { throw AssertionError(it) })
        waitFor("spots/create") { address != null }
        signIn(userSeed)
        fund(address!!, "1")
        FirebaseHelper().activateSpot(address!!)
        idle()
        UserManager.user = signedIn
        return FirebaseHelper.getSpotInfoFromDB(doc("spots/$address"))
    }

    /** The charity "Clean Water" (c1) that [host] runs from [starts] to [ends] (seconds), as the app's parser reads it; [extra] over it. */
    fun charity(host: String, starts: Long, ends: Long, extra: Map<String, Any> = emptyMap()) {
        FirebaseFirestore.getInstance().collection("charity").document("c1").set(mapOf("charityID" to "c1", "organization" to "Water Org",
            "orgDescription" to "We dig wells", "orgWebSite" to "https://water.example", "host" to host, "title" to "Clean Water",
            "shortDescription" to "Wells for all", "description" to "A well for every village", "charityWebsite" to "https://wells.example",
            "goalAmount" to 100.0, "currency" to "NANO", "NANODonated" to 0.0, "donors" to 0L, "timeStarts" to starts.toDouble(),
            "timeEnds" to ends.toDouble(), "fullyFunded" to false, "isActive" to true) + extra)
        idle()
    }

    /** Signs in to the Auth stand-in with the email and password the app derives from [seedHex]. */
    fun signIn(seedHex: String) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(AccountValidator.accountToEmail(account(seedHex)),
            CryptHelper().generatePassword(NanoHelper.toByteArray(seedHex)))
        idle()
    }

    // ---- the node stand-in: blocks signed with jnano ----

    fun raw(nano: String) = NanoAmount.ofNano(nano).toRaw().toBigInteger()
    fun info(account: String) = NanoNode.handle(JSONObject().put("action", "account_info").put("account", account))
    fun balance(account: String) = BigInteger(info(account).optString("balance", "0"))

    /** The sends waiting for [account]: hash -> amount (raw). */
    fun pendingTo(account: String): JSONObject =
        NanoNode.handle(JSONObject().put("action", "pending").put("account", account).put("threshold", "1")).optJSONObject("blocks") ?: JSONObject()

    /** The amounts (raw) of the sends waiting for [account]. */
    fun pendingAmounts(account: String) = pendingTo(account).let { b -> b.keys().asSequence().map { b.getString(it) }.toList() }

    /** A state block signed with [key] (representative: the genesis account), processed by the node; returns its hash. */
    private fun process(key: ByteArray, previous: String, balance: BigInteger, link: String, root: String, subtype: String): String {
        val acc = NanoAccounts.createAccount(NanoKeys.createPublicKey(key))
        val genesis = Fixtures.account(StandIns.GENESIS_SEED)
        val hash = NanoBlocks.hashStateBlock(acc, previous, genesis, NanoAmount.ofRaw(balance.toBigDecimal()), link)
        val work = NanoNode.handle(JSONObject().put("action", "work_generate").put("hash", root)).getString("work")
        val block = JSONObject().put("type", "state").put("account", acc).put("previous", previous).put("representative", genesis)
            .put("balance", balance.toString()).put("link", link).put("signature", NanoSignatures.sign(key, hash)).put("work", work)
        return NanoNode.handle(JSONObject().put("action", "process").put("subtype", subtype).put("block", block)).getString("hash")
    }

    /**
     * The genesis account sends [nano] to [account] and returns the send's hash; given [seedHex] (the account's seed),
     * the account receives it with its own key (opening the account, or adding to its balance).
     */
    fun fund(account: String, nano: String, seedHex: String? = null): String {
        val gKey = NanoKeys.createPrivateKey(NanoHelper.toByteArray(StandIns.GENESIS_SEED), 0)
        val g = info(Fixtures.account(StandIns.GENESIS_SEED))
        val send = process(gKey, g.getString("frontier"), BigInteger(g.getString("balance")) - raw(nano), account, g.getString("frontier"), "send")
        if (seedHex == null) return send
        val key = NanoKeys.createPrivateKey(NanoHelper.toByteArray(seedHex), 0)
        val a = info(account)
        if (a.has("error")) process(key, "0".repeat(64), raw(nano), send, NanoHelper.toHex(NanoKeys.createPublicKey(key)), "open")
        else process(key, a.getString("frontier"), balance(account) + raw(nano), send, a.getString("frontier"), "receive")
        return send
    }
}
