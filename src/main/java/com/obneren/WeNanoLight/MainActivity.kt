/*
 * Signs a user in with Firebase email authentication, using an email built from the typed account
 * and a password derived from the stored seed. A login tap validates the account, tries to create
 * the Firebase user, and on a user collision falls back to signing in with the same credentials.
 * Any success goes through intentNextScreen, which stores the user's ids in WeNanoApp.sPrefs,
 * registers the device, loads the user and opens the map. onStart takes the same path straight
 * away when a Firebase session already exists. Failures hide the spinner and show a warning icon
 * and text chosen by exception type.
 */
package com.obneren.WeNanoLight

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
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
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import com.google.firebase.auth.FirebaseUser
import com.obneren.WeNanoLight.Crypto.CryptHelper
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.AccountValidator
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.maps.NanoSpotsMapsActivity

class MainActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    private lateinit var progressBar: ProgressBar
    private var rootLayout: ConstraintLayout? = null
    /**
     * Derives the account password from the stored seed.
     */
    private val cryptoHelper = CryptHelper()
    private val fb = FirebaseHelper()
    private val TAG = "Main.kt"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Initialize Firebase Auth
        auth = FirebaseAuth.getInstance()
        handleListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * A signed-in session skips the login form and goes straight to the map flow.
     */
    public override fun onStart() {
        super.onStart()
        // Check if user is signed in (non-null) and update UI accordingly.
        val currentUser = auth.currentUser
        currentUser?.let {
            intentNextScreen(currentUser)
        }
    }

    fun handleListeners(){
        val tv = findViewById<TextView>(R.id.no_account_btn)
        // Set a listener on view
        tv.setOnClickListener {
            val intent = Intent(this, NanoResourcesActivity::class.java)
            startActivity(intent)
        }

        // Login path: validate the account, show the spinner, derive credentials, then try sign-up
        // and fall back to sign-in.
        findViewById<Button>(R.id.login_button).setOnClickListener{
            val accountView = findViewById<EditText>(R.id.account_tf)
            val account = accountView.text.toString()
            val isValid = AccountValidator.isAccountValid(account)
            if(isValid) {
                createProgressBar()
                progressBar.visibility = View.VISIBLE

                showAlertText(false)
                try {
                    val seed = WeNanoApp.sPrefs.seed
                    var requested = false
                    // Without a seed, or when the derived password is empty, no request is sent
                    // and the authentication-failed warning is shown.
                    if(seed != null) {
                        val password = cryptoHelper.generatePassword(seed).toString()
                        if (password.isNotEmpty()) {
                            val email = AccountValidator.accountToEmail(account)
                            signupWithEmail(email, password, this)
                            // Stored when the request is sent, before Firebase answers;
                            // intentNextScreen replaces it with the part of the email before "@".
                            WeNanoApp.sPrefs.account=account
                            requested = true
                        }
                    }
                    if (!requested) {
                        progressBar.visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.warning_text).text =
                            getString(R.string.authentication_failed)
                        showAlertText(true)
                    }
                }
                catch (e: Exception)
                {
                    // Only logged; the spinner and warning are left as they were.
                    Log.e(TAG, "login_failed", e)
                }
            }
            else
            {
                //warning text and icons
                showAlertText(true)
            }
        }
    }

    /**
     * Must run before any completion listener, because progressBar is lateinit and those listeners
     * hide it; the bar actually shown is the one from the layout.
     */
    fun createProgressBar(){
        rootLayout = findViewById<ConstraintLayout>(R.id.root_layout)
        progressBar = ProgressBar(this,null,android.R.attr.progressBarStyleLarge)
        progressBar = findViewById(R.id.progressbar)
        val params:RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(100,100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
    }
    /**
     * Expects a non-null user, since the !! throws otherwise. The stored account is the email's
     * text before the first "@", or the whole email when it has no "@".
     */
    fun intentNextScreen(currentUser: FirebaseUser?) {
        WeNanoApp.sPrefs.fb_uid = currentUser!!.uid
        WeNanoApp.sPrefs.fb_account = currentUser!!.email.toString()
        WeNanoApp.sPrefs.account = WeNanoApp.sPrefs.fb_account.substringBefore("@")
        val androidID = Settings.Secure.getString(contentResolver,
            Settings.Secure.ANDROID_ID)
        WeNanoApp.sPrefs.deviceID = androidID

        // The device's ANDROID_ID is saved and registered against the account before the user
        // profile is loaded.
        fb.addLightUserTofb(androidID,WeNanoApp.sPrefs.account)
        // The map draws nothing without UserManager.user, so the user is loaded before it opens.
        fb.getUserFromDB(WeNanoApp.sPrefs.account) { _, user ->
            UserManager.user = user
            val intent = Intent(this, NanoSpotsMapsActivity::class.java)
            startActivity(intent)
        }
    }

    fun signupWithEmail(email:String,password:String,currentContext: Context)
    {
        // Sign-up always comes first; sign-in is tried only after sign-up fails.
        auth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // Sign in success, update UI with the signed-in user's information
                    progressBar.visibility = View.INVISIBLE
                    val user = task.result!!.user
                    intentNextScreen(user)
                } else {
                    // If sign in fails, display a message to the user.

                    try
                    {
                        // Rethrowing the failure lets the catch blocks below pick a message by
                        // exception type; the first matching block wins.
                        throw task.exception!!
                    }
                    catch (weakPass: FirebaseAuthWeakPasswordException)
                    {
                        findViewById<TextView>(R.id.warning_text).text=
                            getString(R.string.weak_password)
                        showAlertText(true)
                        progressBar.visibility = View.INVISIBLE
                    }
                    catch (mal:FirebaseAuthInvalidCredentialsException){
                        progressBar.visibility = View.INVISIBLE
                        showAlertText(true)
                        findViewById<TextView>(R.id.warning_text).text=
                            getString(R.string.malformed_email)
                    }
                    catch (userExist: FirebaseAuthUserCollisionException)
                    {
                        // A collision means this email already has an account, so the same
                        // credentials are retried as a sign-in, and loginWithEmail then hides the
                        // spinner.
                        loginWithEmail(email, password,currentContext)
                    }
                    catch (e:Exception){
                        showAlertText(true)
                        progressBar.visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.warning_text).text=
                            getString(R.string.authentication_failed)
                    }
                }
            }
    }
    /**
     * Hides the spinner after either outcome, and on failure the message comes from
     * checkSigningError.
     */
    fun loginWithEmail(email:String,password:String,currentContext: Context) {
        auth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // Sign in success, update UI with the signed-in user's information
                    val user = task.result!!.user
                    intentNextScreen(user)

                } else {
                    // If sign in fails, display a message to the user.

                    checkSigningError(task)

                }
                progressBar.visibility = View.INVISIBLE

            }
    }
    /**
     * The icon is always shown, but the text is replaced only when the task has an exception;
     * otherwise the previous text stays.
     */
    private fun checkSigningError(task: Task<AuthResult>) {
        showAlertText(true)
        task.exception?.let {
            findViewById<TextView>(R.id.warning_text).text=
                when(it)
                {
                    is FirebaseAuthWeakPasswordException-> getString(R.string.weak_password)
                    is FirebaseAuthInvalidCredentialsException-> getString(R.string.malformed_email)
                    else-> getString(R.string.authentication_failed)
                }


        }
    }
    /**
     * GONE rather than INVISIBLE, so the hidden warning takes no space in the layout.
     */
    private fun showAlertText(show:Boolean){
        findViewById<ImageView>(R.id.warning).visibility = if(show) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.warning_text).visibility = if(show) View.VISIBLE else View.GONE
    }
}
