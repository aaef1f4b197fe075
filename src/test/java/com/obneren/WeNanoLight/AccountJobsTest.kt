/*
 * Drives account flows end to end under Robolectric, starting each one from the screen the app
 * opens on and moving through the app's own views and dialogs. setUp clears the stored seed and
 * the logged-in user before every test, so each test starts signed out. After each click the
 * helpers call Fixtures.idle(), then check results in three places: the next started Activity
 * intent, the text of views, and documents read back through FirebaseFirestore. follow and
 * startedFrom both pop intents off the shadow's started stack, so each started screen can be
 * checked only once.
 */
package com.obneren.WeNanoLight

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.obneren.WeNanoLight.Crypto.CryptHelper
import com.obneren.WeNanoLight.Fixtures.text
import com.obneren.WeNanoLight.Helpers.AccountValidator
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.SpotAnnotation
import com.obneren.WeNanoLight.Models.SpotChat
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.maps.NanoSpotsMapsActivity
import com.rotilho.jnano.commons.NanoHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Account jobs: each run from the screen the app starts on, through the app's own views. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * 64 hex characters, the length the seed login checks for; "0f".repeat(31) gives 62 and is
     * rejected below.
     */
    private val seedA = "0f".repeat(32)
    private val seedB = "a1".repeat(32)
    /**
     * Used as the spot ID in links, document paths and notification extras.
     */
    private val spotAccount = Fixtures.account("5a".repeat(32))

    /**
     * Pairs with StandIns.start() in setUp, so each test starts and stops it exactly once.
     */
    @After
    fun tearDown() = StandIns.stop()

    /**
     * Resets the saved seed and UserManager.user, because both outlive a single test and would
     * otherwise send the splash screen to the dashboard.
     */
    @Before
    fun setUp() {
        StandIns.start()
        WeNanoApp.sPrefs.seed = null
        UserManager.user = null
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION) // the person allows location
    }

    /**
     * setup() moves the activity through create, start and resume; the idle afterwards lets work
     * posted during startup finish before the caller asserts.
     */
    private fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get().also { Fixtures.idle() }

    /** The next screen [from] started, launched as Android would. */
    private fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        // nextStartedActivity removes the intent it returns, so a second follow on the same screen
        // sees the next one, or null.
        val next = shadowOf(from).nextStartedActivity
        assertEquals(type.name, next?.component?.className)
        // Launching with the captured intent passes its extras on to the new screen.
        return launch(type, next)
    }

    private fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id)!!.setText(s)
    /**
     * Idles after the click so callbacks the click triggers have run before the next assertion.
     */
    private fun click(a: Activity, id: Int) { a.findViewById<android.view.View>(id)!!.performClick(); Fixtures.idle() }
    /**
     * Splits at the first slash, so "users/abc" reads document "abc" in collection "users".
     * get().result reads the task's result without waiting, so it depends on the write having
     * already completed.
     */
    private fun doc(path: String) =
        FirebaseFirestore.getInstance().collection(path.substringBefore("/")).document(path.substringAfter("/")).get().result
    private fun dialogMessage(): String =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** The intents [a] started (a PendingIntent's stack included), first started first. */
    private fun startedFrom(a: Activity): List<Intent> = generateSequence { shadowOf(a).nextStartedActivity }.toList().reversed()

    /**
     * The explicit class name sends the link straight to SplashscreenActivity, whatever the
     * manifest's intent filters say.
     */
    private fun linkIntent(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        .setClassName(BuildConfig.APPLICATION_ID, SplashscreenActivity::class.java.name)

    /**
     * The returned write task is not awaited; the following launch and its idle come before
     * anything reads it.
     */
    private fun putDoc(path: String, data: Map<String, Any>) =
        FirebaseFirestore.getInstance().collection(path.substringBefore("/")).document(path.substringAfter("/")).set(data)

    @Test
    fun launchRoutesBySession() {
        // With no user registered, the splash screen routes to StartActivity.
        val splash = launch(SplashscreenActivity::class.java)
        follow(splash, StartActivity::class.java)

        Fixtures.registerUser(seedA, "alice")
        val routed = launch(SplashscreenActivity::class.java)
        val dashboard = follow(routed, DashboardActivity::class.java)
        // The splash screen finishes itself once it has routed to the dashboard.
        assertTrue(routed.isFinishing) // Back from the dashboard leaves the app instead of routing forward again
        assertEquals("alice", UserManager.user?.nickName)
        assertEquals("alice", text(dashboard, R.id.dashboard_username))
        val users = doc("users/" + Fixtures.account(seedA))
        assertEquals("device0123456789", users["deviceID"])
        assertTrue((users["FCMToken"] as String).isNotEmpty())

        // a session and a seed, but no WeNano user: the splash stays and says so after 20 s
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(AccountValidator.accountToEmail(Fixtures.account(seedB)),
            CryptHelper().generatePassword(NanoHelper.toByteArray(seedB)))
        // The Firebase account uses the password derived from seedB, and the seed is stored, but
        // no WeNano user documents exist for it.
        WeNanoApp.sPrefs.seed = NanoHelper.toByteArray(seedB)
        val stalled = launch(SplashscreenActivity::class.java)
        // Advances the main looper by 20 seconds so the splash screen's delayed failure message
        // appears.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(20))
        assertNull(shadowOf(stalled).nextStartedActivity)
        assertEquals("Problems signing in, check your internet connection or try a bit later", text(stalled, R.id.splash_status))
    }

    @Test
    fun registerCreatesAccountAndOpensDashboard() {
        val start = launch(SplashscreenActivity::class.java).let { follow(it, StartActivity::class.java) }
        click(start, R.id.go_to_register_btn)
        val register = follow(start, RegisterActivity::class.java)

        click(register, R.id.generate_seed_btn)
        val seedHex = text(register, R.id.seed_text)
        assertTrue(Regex("[0-9A-Fa-f]{64}").matches(seedHex))
        click(register, R.id.copy_seed_btn)
        // After a copy, the seed view shows a confirmation message instead of the seed, so the
        // seed is read from the clipboard.
        assertEquals("Seed copied to clipboard!", text(register, R.id.seed_text))
        val clip = (register.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(seedHex, clip.getItemAt(0).text.toString())

        type(register, R.id.username_et, "Carol")
        // Idles so the username availability check finishes before the error is read.
        Fixtures.idle()
        assertNull(register.findViewById<EditText>(R.id.username_et)!!.error)
        click(register, R.id.register_button)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // Registration goes ahead only after the positive button of the confirmation dialog is
        // pressed.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Fixtures.idle()

        val dashboard = follow(register, DashboardActivity::class.java)
        assertEquals("Carol", text(dashboard, R.id.dashboard_username))
        val account = Fixtures.account(seedHex)
        assertEquals("carol", doc("people/$account")["nicknameLowerCased"])
        assertEquals("Carol", doc("users/$account")["nickName"])
        assertEquals("device0123456789", doc("users/$account")["deviceID"])
        // Both sides are lowercased, since the seed view may show hex in either case.
        assertEquals(seedHex.lowercase(), NanoHelper.toHex(WeNanoApp.sPrefs.seed!!).lowercase())
        assertEquals(AccountValidator.accountToEmail(account), FirebaseAuth.getInstance().currentUser?.email)
    }

    @Test
    fun registerChecksShowTheirMessages() {
        // Registered without signing in, so the name counts as taken while no session exists.
        Fixtures.registerUser(seedB, "Bobby", signIn = false)
        val register = launch(RegisterActivity::class.java)

        click(register, R.id.register_button)
        assertEquals("You have not generated a seed yet", dialogMessage())

        click(register, R.id.generate_seed_btn)
        type(register, R.id.username_et, "abc")
        click(register, R.id.register_button)
        // Three characters are rejected; more than three are required.
        assertEquals("Username has to be more than 3 characters", dialogMessage())

        type(register, R.id.username_et, "a b c d e f g h i j k l m n o p q")
        // Spaces are dropped and the rest is cut to 15 characters.
        assertEquals("abcdefghijklmno", text(register, R.id.username_et))

        type(register, R.id.username_et, "bobby")
        Fixtures.idle()
        // "bobby" is refused although "Bobby" was registered, so the availability check ignores
        // case.
        assertEquals("Username not available", register.findViewById<EditText>(R.id.username_et)!!.error)
        click(register, R.id.register_button)
        assertEquals("Username is taken, try another one", dialogMessage())
    }

    @Test
    fun signInWithSeedOpensDashboard() {
        val user = Fixtures.registerUser(seedA, "alice", signIn = false)
        val start = follow(launch(SplashscreenActivity::class.java), StartActivity::class.java)
        type(start, R.id.seed_login_et, seedA)
        click(start, R.id.login_button)

        val dashboard = follow(start, DashboardActivity::class.java)
        assertEquals("alice", text(dashboard, R.id.dashboard_username))
        assertEquals(user.accountID, UserManager.user?.accountID)
        assertEquals(seedA, NanoHelper.toHex(WeNanoApp.sPrefs.seed!!).lowercase())
        assertEquals(user.userID, FirebaseAuth.getInstance().currentUser?.uid)
    }

    @Test
    fun signInChecksShowTheirMessages() {
        val start = launch(StartActivity::class.java)
        // Returns the start screen's warning text after one login attempt.
        fun tryLogin(seed: String): String {
            type(start, R.id.seed_login_et, seed)
            click(start, R.id.login_button)
            return text(start, R.id.warning_text_start)
        }
        assertEquals("Seed has to be 64 characters long", tryLogin("0f".repeat(31)))
        // 64 characters long but not hex.
        assertEquals("Not a valid seed", tryLogin("zz".repeat(32)))
        // no Firebase user for this seed's account
        assertEquals(start.getString(R.string.authentication_failed), tryLogin(seedA))
        // a Firebase user for the account, signed up with another password
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(
            AccountValidator.accountToEmail(Fixtures.account(seedA)), "another-password")
        // createUserWithEmailAndPassword signs that user in, so signing out makes the login screen
        // authenticate on its own.
        FirebaseAuth.getInstance().signOut()
        assertEquals(start.getString(R.string.malformed_email), tryLogin(seedA))
        // right credentials, but no WeNano user documents
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(
            AccountValidator.accountToEmail(Fixtures.account(seedB)),
            CryptHelper().generatePassword(NanoHelper.toByteArray(seedB)))
        FirebaseAuth.getInstance().signOut()
        // The password matches, but no WeNano user documents exist, so this message comes after
        // authentication succeeds.
        assertEquals("WeNano user not found", tryLogin(seedB))
        // None of the failed attempts opened another screen.
        assertNull(shadowOf(start).nextStartedActivity)
    }

    @Test
    fun spotLinkOpensSpothubOverDashboardAndChatlist() {
        Fixtures.registerUser(seedA, "alice")
        putDoc("spots/$spotAccount", mapOf("spotAccount" to spotAccount, "title" to "Harbour", "active" to true))

        // A spot link builds a three-screen stack, so Back from the spot hub returns to the chat
        // list and then the dashboard.
        val splash = launch(SplashscreenActivity::class.java, linkIntent("https://s.wena.no/s/$spotAccount"))
        val stack = startedFrom(splash)
        // startedFrom lists the intents first started first, so index 2 is the spot hub.
        assertEquals(listOf(DashboardActivity::class.java.name, ChatlistActivity::class.java.name, SpothubActivity::class.java.name),
            stack.map { it.component?.className })
        val spotChat = stack[2].getParcelableExtra<SpotChat>("spotChat")!!
        assertEquals("Harbour", spotChat.spot.title)
        assertEquals(spotAccount, stack[2].getParcelableExtra<SpotAnnotation>("spotAnnotation")!!.spot.spotAccount)
    }

    @Test
    fun businessLinkAndNotificationTapsRouteToTheirScreens() {
        // bob is registered first without a session, so alice holds the session for the routing
        // below.
        Fixtures.registerUser(seedB, "bob", signIn = false)
        Fixtures.registerUser(seedA, "alice")
        putDoc("spots/$spotAccount", mapOf("spotAccount" to spotAccount, "title" to "Harbour"))
        putDoc("business/cafe-000123", mapOf("ID" to "cafe-000123", "title" to "Cafe"))
        fun route(intent: Intent) = startedFrom(launch(SplashscreenActivity::class.java, intent))
        // Imitates a notification tap: a MAIN intent whose "category" and "id" extras choose the
        // target screen.
        fun tap(category: String, id: String) = route(Intent(Intent.ACTION_MAIN)
            .setClassName(BuildConfig.APPLICATION_ID, SplashscreenActivity::class.java.name).putExtra("category", category).putExtra("id", id))

        val business = route(linkIntent("https://s.wena.no/b/cafe-000123"))
        assertEquals(listOf(DashboardActivity::class.java.name, BusinessActivity::class.java.name), business.map { it.component?.className })
        assertEquals("Cafe", business[1].getParcelableExtra<Business>("business")!!.title)
        // a shortened business ID: first and last four characters
        assertEquals("Cafe", route(linkIntent("https://s.wena.no/b/cafe0123"))[1].getParcelableExtra<Business>("business")!!.title)
        // an unknown business falls back to the dashboard
        assertEquals(listOf(DashboardActivity::class.java.name), route(linkIntent("https://s.wena.no/b/nothere-000")).map { it.component?.className })

        val mod = tap("modchat", spotAccount)
        assertEquals(SpothubModroomActivity::class.java.name, mod.last().component?.className)
        // A private chat tap resolves bob's account to a Person and passes it to
        // PrivateChatActivity.
        val chat = tap("privatechat", Fixtures.account(seedB))
        assertEquals(listOf(DashboardActivity::class.java.name, ChatlistActivity::class.java.name, PrivateChatActivity::class.java.name),
            chat.map { it.component?.className })
        assertEquals("bob", chat[2].getParcelableExtra<Person>("person")!!.nickName)
        // a spot ID of five characters or fewer opens the dashboard
        assertEquals(listOf(DashboardActivity::class.java.name), tap("Spotchat", "abc").map { it.component?.className })
    }

    @Test
    fun lightSignInFromTheMapOpensTheMap() {
        val user = Fixtures.registerUser(seedA, "alice")
        // Signing out ends the Firebase session but keeps the stored seed, so opening the map goes
        // to MainActivity for a light sign-in.
        FirebaseAuth.getInstance().signOut() // the session is gone, the seed is still on the device
        val main = follow(launch(NanoSpotsMapsActivity::class.java), MainActivity::class.java)

        type(main, R.id.account_tf, "nano_notanaccount")
        click(main, R.id.login_button)
        // An invalid account makes the warning visible, and no screen opens.
        assertEquals(android.view.View.VISIBLE, main.findViewById<TextView>(R.id.warning_text)!!.visibility)

        type(main, R.id.account_tf, user.accountID)
        click(main, R.id.login_button)
        follow(main, NanoSpotsMapsActivity::class.java)
        assertEquals("alice", UserManager.user?.nickName)
        assertEquals(user.userID, FirebaseAuth.getInstance().currentUser?.uid)
        // A light sign-in writes its device ID under usersLight, not users.
        assertEquals("device0123456789", doc("usersLight/${user.accountID}")["deviceID"])
    }

    @Test
    fun lightSignInWithNoSeedOnTheDeviceSaysSo() {
        val main = follow(launch(NanoSpotsMapsActivity::class.java), MainActivity::class.java)
        type(main, R.id.account_tf, Fixtures.account(seedA))
        click(main, R.id.login_button)
        // The progress bar is hidden again after the failed sign-in.
        assertEquals(android.view.View.INVISIBLE, main.findViewById<android.view.View>(R.id.progressbar)!!.visibility)
        assertEquals(main.getString(R.string.authentication_failed), text(main, R.id.warning_text))
    }

    @Test
    fun walletLinksOpenTheirSites() {
        val main = follow(launch(NanoSpotsMapsActivity::class.java), MainActivity::class.java)
        click(main, R.id.no_account_btn)
        val resources = follow(main, NanoResourcesActivity::class.java)
        // Each click starts one intent, so the list follows the click order of the three links.
        val opened = listOf(R.id.natrium_link, R.id.magnum_link, R.id.brainblocks_link).map {
            click(resources, it)
            shadowOf(resources).nextStartedActivity
        }
        assertTrue(opened.all { it.action == Intent.ACTION_VIEW })
        assertEquals(listOf("https://natrium.io", "https://magnumwallet.co", "https://brainblocks.io"), opened.map { it.dataString })
    }
}
