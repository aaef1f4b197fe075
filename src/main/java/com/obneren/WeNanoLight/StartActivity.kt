/*
 * Signs a user in from a 64-character hex seed. The seed is checked, the index-0 account is
 * derived from it, and that account is turned into an email and password for Firebase email
 * sign-in. After sign-in, the app's user record is looked up, stamped with the FCM token and
 * device ID, and saved, and then the dashboard opens. onStart skips the form when Firebase already
 * has a session and prefs hold a seed, running the same lookup from the stored seed. The login
 * click sets the seed field before the asynchronous sign-in, and intentNextScreen reads it
 * afterwards.
 */
package com.obneren.WeNanoLight

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import com.google.firebase.auth.FirebaseUser
import com.rotilho.jnano.commons.NanoAccounts
import com.rotilho.jnano.commons.NanoHelper
import com.rotilho.jnano.commons.NanoKeys
import com.rotilho.jnano.commons.NanoSeeds
import com.obneren.WeNanoLight.Crypto.CryptHelper
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.AccountValidator
import com.obneren.WeNanoLight.Models.UserManager

class StartActivity : AppCompatActivity() {
    
    /* VAL */

    private lateinit var auth: FirebaseAuth
    /**
     * cryptoHelper derives the sign-in password from the seed bytes, and fb does the user-record
     * reads and writes.
     */
    private val cryptoHelper: CryptHelper = CryptHelper()
    /**
     * Set by the login click only after the length, hex and NanoSeeds checks pass. A failed
     * attempt leaves any seed from an earlier successful attempt in place.
     */
    private var seed: ByteArray? = null
    /**
     * Assigned in createProgressBar, which the login click calls before loginWithEmail, so the
     * completion listener finds it set.
     */
    private lateinit var progressBar: ProgressBar
    private lateinit var rootLayout: ConstraintLayout
    val fb: FirebaseHelper = FirebaseHelper()

    /* TAG */

    private val TAG = "START.kt"


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        auth = FirebaseAuth.getInstance()
        handleListeners()

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Check if user is already logged in
        val currentUser = auth.currentUser
        // Both conditions are needed because the account is re-derived from the stored seed, and
        // that seed is saved only after a full login finds the user record.
        if(currentUser != null && WeNanoApp.sPrefs.getSeed() != null) {
            // The splash screen starts at once, and the dashboard is started later from the lookup
            // callback.
            val intentSplash = Intent(this, SplashscreenActivity::class.java)
            startActivity(intentSplash)
            intentNextScreenExistingUser(currentUser)
        }
    }

    override fun onRestart() {
        super.onRestart()
        // onStart follows and routes a signed-in user, so nothing is routed here as well.
    }

    /* Functions */

    fun handleListeners() {

        // GoTo Register
        var go_to_register_btn: TextView = findViewById(R.id.go_to_register_btn)
        go_to_register_btn.setOnClickListener {
            val registerScreen = Intent(this, RegisterActivity::class.java)
            startActivity(registerScreen)
        }

        // Login
        var login_button: Button = findViewById(R.id.login_button)
        login_button.setOnClickListener {
            var seed_login_et: EditText = findViewById(R.id.seed_login_et)

            // Validate seed
            val seed = seed_login_et.text.toString()

            // Checks run in this order: length, then hex, then seed validity. A 63-character input
            // gets the length message, and 64 characters containing 'g' get "Not a valid seed".
            if (seed.length != 64) {
                showAlertText(true)
                var warning_text_start: TextView = findViewById(R.id.warning_text_start)
                warning_text_start.text = "Seed has to be 64 characters long"
                return@setOnClickListener
            } else if (!Regex("[0-9a-fA-F]+").matches(seed)) {
                showAlertText(true)
                var warning_text_start: TextView = findViewById(R.id.warning_text_start)
                warning_text_start.text = "Not a valid seed"
                return@setOnClickListener
            }

            // Runs only after both text checks, so the converter always gets 64 hex characters,
            // which is 32 bytes.
            var byte_seed: ByteArray = NanoHelper.toByteArray(seed)

            // The third check works on the bytes, and only a passing seed is kept for
            // intentNextScreen.
            val validSeed = NanoSeeds.isValid(byte_seed)
            if (validSeed) {
                this.seed = byte_seed
            } else {
                showAlertText(true)
                var warning_text_start: TextView = findViewById(R.id.warning_text_start)
                warning_text_start.text = "Not a valid seed"
                return@setOnClickListener
            }
            // Create account to make the email
            val tempPrivKey = NanoKeys.createPrivateKey(byte_seed, 0)
            // This is the same index-0 derivation used by both intentNextScreen methods, so the
            // email signed in with matches the account saved afterwards.
            val tempPubKey = NanoKeys.createPublicKey(tempPrivKey)
            val account = NanoAccounts.createAccount(tempPubKey)
            if (NanoAccounts.isValid(account)) {
                // The bar is shown before the asynchronous sign-in and hidden in its completion
                // listener, whatever the outcome.
                createProgressBar()
                progressBar.visibility = View.VISIBLE
                showAlertText(false)


                try {
                    // Generate Password
                    val password = cryptoHelper.generatePassword(byte_seed)
                    val password_string: String = password.toString()
                    // With an empty password no sign-in starts, and the bar stays visible because
                    // only the listener hides it.
                    if (password_string.isNotEmpty()) {
                        val email: String = AccountValidator.accountToEmail(account)
                        // login with email
                        loginWithEmail(email, password_string, this)
                    }


                } catch (e: Exception){
                    // Any exception from password generation, email conversion or starting sign-in
                    // shows its own text in the warning.
                    showAlertText(true)
                    var warning_text_start: TextView = findViewById(R.id.warning_text_start)
                    warning_text_start.text = e.toString()
                    Log.e(TAG, "login_failed", e)
                }
            } else {
                var warning_text_start: TextView = findViewById(R.id.warning_text_start)
                warning_text_start.text = "Error in account"
                showAlertText(true)
            }
        }
    }

    fun createProgressBar() {
        // Binds the fields to the layout's root_layout and progressbar views, and runs again on
        // each login attempt.
        rootLayout = findViewById(R.id.root_layout)
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
        progressBar = findViewById(R.id.progressbar)
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
    }

    /**
     * Runs after a successful sign-in. The uid, account and device ID are written to prefs before
     * the lookup, so they stay written even when no user record is found, while the seed is saved
     * only when one is.
     */
    fun intentNextScreen(currentUser: FirebaseUser?) {

        if (currentUser != null) {
            // Returns without navigating or showing a warning if the click never stored a seed.
            val seedByte = seed ?: return

            val tempPrivKey = NanoKeys.createPrivateKey(seedByte, 0)
            val tempPubKey = NanoKeys.createPublicKey(tempPrivKey)
            val account = NanoAccounts.createAccount(tempPubKey)

            if (!NanoAccounts.isValid(account)) {
                // TODO: Throw Error
                return
            }
            /* Set user info in Sprefs */
            WeNanoApp.sPrefs.setFb_uid(currentUser.uid)
            WeNanoApp.sPrefs.setAccount(account)
            val androidID: String = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            WeNanoApp.sPrefs.setDeviceID(androidID)

            /* Check if user is registered in WeNano */
            fb.getUserFromDB(WeNanoApp.sPrefs.getAccount()) { _, user ->
                if (user != null) {
                    /* Add current fcm token and device ID to user */
                    fb.getFCMToken { token ->
                        val fcmToken: String = token ?: ""
                        user.FCMToken = fcmToken
                        user.deviceID = androidID
                        UserManager.user = user
                        /* Everything good, save seed to Sprefs */
                        WeNanoApp.sPrefs.setSeed(seedByte)
                        fb.updateUserToDB(user)
                        val intentMain = Intent(this, DashboardActivity::class.java)
                        startActivity(intentMain)
                        // finish removes the login screen, so Back from the dashboard does not
                        // return to it.
                        finish()
                    }
                } else {
                    // The Firebase session stays signed in, but with no seed saved, the next
                    // onStart does not take the shortcut.
                    showAlertText(true)
                    var warning_text_start: TextView = findViewById(R.id.warning_text_start)
                    warning_text_start.text = "WeNano user not found"
                }
            }
        }
    }


    /**
     * Same flow as intentNextScreen, but the seed comes from prefs and is not saved again.
     */
    fun intentNextScreenExistingUser(currentUser: FirebaseUser?) {

        if (currentUser != null) {
            val seed = WeNanoApp.sPrefs.getSeed() ?: return

            val tempPrivKey = NanoKeys.createPrivateKey(seed, 0)
            val tempPubKey = NanoKeys.createPublicKey(tempPrivKey)
            val account = NanoAccounts.createAccount(tempPubKey)

            if (!NanoAccounts.isValid(account)) {
                // TODO: Throw Error
                return
            }

            WeNanoApp.sPrefs.setFb_uid(currentUser.uid)
            WeNanoApp.sPrefs.setAccount(account)
            val androidID: String = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            WeNanoApp.sPrefs.setDeviceID(androidID)

            /* Check if user is registered in WeNano */
            fb.getUserFromDB(WeNanoApp.sPrefs.getAccount()) { _, user ->
                if (user != null) {
                    /* Add current fcm token and device ID to user */
                    fb.getFCMToken { token ->
                        val fcmToken: String = token ?: ""
                        user.FCMToken = fcmToken
                        user.deviceID = androidID
                        UserManager.user = user
                        fb.updateUserToDB(user)
                        val intentMain = Intent(this, DashboardActivity::class.java)
                        startActivity(intentMain)
                        finish()
                    }
                } else {
                    showAlertText(true)
                    var warning_text_start: TextView = findViewById(R.id.warning_text_start)
                    warning_text_start.text = "WeNano user not found"
                }
            }
        }
    }

    fun loginWithEmail(email: String, password: String, currentContext: Context) {
        // Registering the listener with this activity scopes it to the activity, so it is removed
        // when the activity stops.
        auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this) { it ->
            if (it.isSuccessful) {
                // Go to next activity
                intentNextScreen(it.result?.user)
            } else {
                // Every failed sign-in, whatever the cause, goes through checkSigningError.
                checkSigningError(it)
            }
            // This runs after either branch, while the user lookup may still be pending, so the
            // bar hides before any navigation.
            progressBar.visibility = View.INVISIBLE
        }
    }

    /**
     * The raw exception text set first is replaced at once by a mapped message in the same view. A
     * weak password maps to weak_password, invalid credentials to malformed_email, and anything
     * else to authentication_failed.
     */
    private fun checkSigningError(task : Task<AuthResult>) {
        showAlertText(true)
        val exception = task.exception
        // With no exception, the warning shows with whatever text it already held.
        if (exception != null) {
            var warning_text_start: TextView = findViewById(R.id.warning_text_start)
            warning_text_start.text = exception.toString()
            var warning_text_start2: TextView = findViewById(R.id.warning_text_start)
            warning_text_start2.text = when (exception) {
                is FirebaseAuthWeakPasswordException -> {
                    getString(R.string.weak_password)
                }
                is FirebaseAuthInvalidCredentialsException -> {
                    getString(R.string.malformed_email)
                }
                else -> {

                    getString(R.string.authentication_failed)
                }
            }
        }
    }

    internal fun showAlertText(show: Boolean) {
        var warning_start: ImageView = findViewById(R.id.warning)
        // GONE instead of INVISIBLE, so a hidden warning takes up no layout space.
        warning_start.visibility = if (show) View.VISIBLE else View.GONE
        var warning_text_start: TextView = findViewById(R.id.warning_text_start)
        warning_text_start.visibility = if (show) View.VISIBLE else View.GONE

    }





}
