/*
 * Runs the sign-up screen for a new Nano wallet user: the user picks a username, generates a seed
 * and registers. handleListeners wires the username watchers and the three buttons. The register
 * button checks the seed and the username, asks FirebaseHelper whether the name is free, and
 * derives the account from the seed at index 0. After confirmSavedSeed, logInAndCreateUser turns
 * the seed into a password, signupWithEmail creates the Firebase email user, and intentNextScreen
 * stores preferences, uploads the Person and then the User, and opens the dashboard. seedByte is
 * the shared state: the generate button sets it and copying, registering, password creation and
 * preferences all read it.
 */
package com.obneren.WeNanoLight

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import com.rotilho.jnano.commons.NanoAccounts
import com.rotilho.jnano.commons.NanoHelper
import com.rotilho.jnano.commons.NanoKeys
import com.rotilho.jnano.commons.NanoSeeds
import com.obneren.WeNanoLight.Crypto.CryptHelper
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.AccountValidator
import com.obneren.WeNanoLight.Helpers.TransactionHelper
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.UserManager
import kotlinx.android.synthetic.main.activity_register.*
import java.math.BigDecimal
import java.util.Calendar

class RegisterActivity : AppCompatActivity()  {

    /**
     * Stays null until the generate button runs. The copy and register handlers check it first,
     * and the same bytes later produce the login password and are stored in preferences.
     */
    var seedByte: ByteArray? = null
    /**
     * Assigned only inside createProgressBar.
     */
    private lateinit var rootLayout: ConstraintLayout
    private lateinit var auth: FirebaseAuth
    private val cryptoHelper = CryptHelper()
    val fb = FirebaseHelper()
    private val tag = "RegisterActivity"
    /**
     * Only createProgressBar initialises this. signupWithEmail's completion listener reads it, so
     * it depends on logInAndCreateUser having run first.
     */
    private lateinit var progressBar: ProgressBar
    /**
     * Built with this activity while the field is initialised. Only the staging funding step in
     * intentNextScreen uses it.
     */
    val transactionHelper: TransactionHelper = TransactionHelper(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        // Keeps the soft keyboard closed when the screen opens, until the user taps a field.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        auth = FirebaseAuth.getInstance()

        handleListeners()

    }

    override fun onStart() {
        super.onStart()

        // Starts an anonymous sign-in each time the screen starts. The result is not awaited, and
        // later calls do not check it.
        auth.signInAnonymously()

    }

    fun handleListeners(){

        //check if username is taken on change
        username_et.addTextChangedListener(object: TextWatcher {
            // Runs a remote availability lookup on every edit, so typing "bob" queries "b", "bo"
            // and "bob". The error is only set when a name is taken; nothing here clears it for a
            // free name.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                val str = p0.toString()
                fb.usernameTaken(str){ isTaken ->
                    if (isTaken) {
                        username_et.error = "Username not available"
                    }
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }
            override fun afterTextChanged(p0: Editable?) {}
        })

        username_et.addTextChangedListener(object: TextWatcher {
            // A second lookup on the finished text, with the same rule: the error is only ever
            // set, not removed.
            override fun afterTextChanged(s: Editable?) {
                val str = s.toString()
                fb.usernameTaken(str){ isTaken ->
                    if (isTaken) {
                        username_et.error = "Username not available"
                    }
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

        })

        username_et.addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }

            // Cleans the input by removing spaces first; only when there is no space does it trim
            // one trailing character past Consts.nickNameLimit. Each setText fires all watchers
            // again, so a pasted over-long name is cut down one character per pass until it fits.
            override fun afterTextChanged(p0: Editable?) {
                val len = username_et.text.length
                if(p0.toString().contains(" ")){
                    // For example, "ab c" becomes "abc" and the cursor moves to the end, because
                    // setText would otherwise put it at the start.
                    val str = p0.toString().replace(" ","")
                    username_et.setText(str)
                    username_et.setSelection(username_et.text.length)
                }
                else if(len > Consts.nickNameLimit){
                    val str = p0.toString().dropLast(1)
                    username_et.setText(str)
                    // The setText above re-ran this watcher, which may have trimmed the text
                    // further, so the cursor goes to the end of what the field now holds.
                    username_et.setSelection(username_et.text.length)

                }
            }
        })

        generate_seed_btn.setOnClickListener {
            //generate a seed
            val generatedSeed = NanoSeeds.generateSeed()
            seedByte = generatedSeed
            seed_text.text = NanoHelper.toHex(generatedSeed)
            register_button.isEnabled = true
        }

        copy_seed_btn.setOnClickListener {

            // Inside apply, this is the seed ByteArray, so toHex(this) encodes the seed.
            // getSystemService still resolves to the activity.
            seedByte?.apply {

                var clipboard: ClipboardManager? = null
                clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?

                val generatedSeed = NanoHelper.toHex(this)
                val clip = ClipData.newPlainText("secret", generatedSeed)
                clipboard!!.setPrimaryClip(clip)

                seed_text.text = "Seed copied to clipboard!"

                // After 3000 ms the confirmation text is replaced with the hex seed again, using a
                // Handler on the main thread.
                val handler = Handler()
                handler.postDelayed({
                    seed_text.text = generatedSeed
                }, 3000)
            }


        }

        register_button.setOnClickListener {

            // The checks run in order: seed present, seed valid, username length within the Consts
            // bounds, then the remote availability lookup. Each failure shows a dialog and stops
            // the click.
            if(seedByte == null){
                standardAlertPopup("No Seed","You have not generated a seed yet","close")
                return@setOnClickListener
            }

            if(!NanoSeeds.isValid(seedByte!!)){
                standardAlertPopup("Error In Seed","This seed is not valid","close")
                return@setOnClickListener
            }

            val nameText = username_et.text.toString()
            if(nameText.length > Consts.nickNameLimit){
                standardAlertPopup("Error In Username", "Username has to be less than 16 characters","close")
                return@setOnClickListener
            }
            if(nameText.length < Consts.nickNameMin){
                standardAlertPopup("Error In Username", "Username has to be more than 3 characters","close")
                return@setOnClickListener
            }

            // The lookup is asynchronous. Key derivation and confirmation happen inside the
            // callback, so a name taken meanwhile is caught at submit time.
            fb.usernameTaken(nameText) { isTaken ->
                if (isTaken) {
                    standardAlertPopup("Error In Username", "Username is taken, try another one","close")
                } else {
                    // Uses index 0 of the seed, which matches mainAccountIndex = 0 stored on the
                    // User later. The public key gives the Nano account string.
                    val privateKey = NanoKeys.createPrivateKey(seedByte!!, 0)
                    val publicKey = NanoKeys.createPublicKey(privateKey)
                    val accountNumber = NanoAccounts.createAccount(publicKey)

                    if (!NanoAccounts.isValid(accountNumber)) {
                        standardAlertPopup("Error In Account", "There was an error in generating account, try again","close")
                    } else {
                        confirmSavedSeed(accountNumber,nameText)
                    }
                }
            }
        }
    }

    /**
     * Shows the spinner, derives a password from the seed through CryptHelper, and maps the
     * account to an email address with AccountValidator. The catch only handles errors thrown
     * synchronously; Firebase failures arrive later in signupWithEmail's listener.
     */
    private fun logInAndCreateUser(account: String, username: String){

        createProgressBar()
        progressBar.visibility = View.VISIBLE

        try{
            if(seedByte == null){
                return
            }

            val password = cryptoHelper.generatePassword(seedByte!!).toString()

            if(password.isNotEmpty()){
                signupWithEmail(AccountValidator.accountToEmail(account), password, account, username, this)
            }

        }catch (e:Exception){
            progressBar.visibility = View.INVISIBLE
            standardAlertPopup("Creating User Failed", "There was an error in creating your user, please try again","Close")
            Log.e(tag, "login_failed", e)
        }

    }

    /**
     * After these lookups, progressBar is the layout's own progressbar view, which is the one that
     * gets shown and hidden.
     */
    fun createProgressBar(){

        rootLayout = findViewById(R.id.root_layout)
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
        progressBar = findViewById(R.id.progressbar)
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)

    }

    /**
     * Needs a signed-in Firebase user, because its uid keys the User record and is saved to
     * preferences. Without one it returns silently.
     */
    fun intentNextScreen(account: String, username: String){

        val authUser = FirebaseAuth.getInstance().currentUser

        if(authUser == null) return

        //get device ID
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        //get UTC time
        val calendar = Calendar.getInstance()
        // Unix time in whole seconds, held as a double; for example 12345678 ms gives 12345.0.
        val utcTime = (calendar.timeInMillis / 1000).toDouble()


        //generating alias.
        val n = (0..100).random()
        val salt = "A$n"

        // New public profiles start shared, with location sharing off, no avatar and unverified.
        val person = Person(
                account = account,
                nickName = username,
                status = "",
                sharedProfile = true,
                sharedLocation = false,
                location = null,
                distance = 0,
                headBlock = "",
                country = "",
                verified = false,
                spender = false,
                timeRegistered = utcTime,
                useAvatar = false,
                avatarKey = "",
                imageSmall = "",
                imageBig = ""
        )




        // The User embeds the Person above and takes its nickname and account from the same
        // inputs, with default tipping and receive amounts.
        val user = User(
                userID = authUser.uid,
                deviceID = deviceId,
                nickName = username,
                email = "",
                accountID = account,
                mainAccountIndex = 0,
                representative = Consts.defaultRepresentative,
                isPrivate = true,
                quickTipBaseValue = 0.01,
                minimumReceive = 0.0001,
                usePocketAccount = false,
                pocketAccountIndex = 0,
                authForQuickTip = true,
                authOnLaunch = false,
                person = person,
                FCMToken = "",
                isVerified = false,
                suspended = false
        )

        // These preferences are written before any upload finishes, so they are already set even
        // if an upload later fails.
        WeNanoApp.sPrefs.fb_uid = authUser.uid
        WeNanoApp.sPrefs.account = account
        WeNanoApp.sPrefs.deviceID = deviceId
        WeNanoApp.sPrefs.seed = seedByte


        // The steps run as a chain, each in the previous callback: person upload, then the FCM
        // token, then the user upload, then the local save and the dashboard. A null token is
        // stored as an empty string.
        fb.addPersonToDB(person) { allUploaded ->
            if(allUploaded){
                fb.getFCMToken { token ->

                    user.FCMToken = token ?: ""

                    //add user to db
                    fb.addUserToDB(user) { success ->


                        if(success){

                            //save user locally
                            UserManager.setUser(user)
                            WeNanoApp.sPrefs.loadAllSpots = false


                            //staging builds fund the new account from the beta account
                            if(BuildConfig.BUILD_TYPE == "staging"){
                                // Staging builds send 5 from Consts.betaAccount to the new
                                // account. The dashboard starts without waiting for the send
                                // result, and the result dialog is shown from this activity.
                                val senderAddress = Consts.betaAccount
                                val amount: BigDecimal = BigDecimal(5)
                                val senderPrivateKey =  NanoHelper.toByteArray(Consts.betaPrivateKey)
                                transactionHelper.send(senderAddress, account, amount, senderPrivateKey) { sendResponse ->
                                    if (sendResponse.sent) {
                                        standardAlertPopup("success", "sent", "close")
                                    } else {
                                        standardAlertPopup("failed", sendResponse.error, "close")
                                    }

                                }
                            }

                            // Opens the dashboard without calling finish, so this screen stays on
                            // the back stack.
                            val intent = Intent(this, DashboardActivity::class.java)
                            startActivity(intent)

                        } else {
                            standardAlertPopup("Creating User Failed", "There was an error in creating your user, please try again","Close")
                        }
                    }
                }
            } else {
                standardAlertPopup("Creating User Failed", "There was an error in creating your user, please try again","Close")
            }
        }


    }

    fun signupWithEmail(email: String, password: String, account: String, username: String, currentContext: Context){
        // Passing the activity to addOnCompleteListener ties the listener to it, so Firebase drops
        // the callback when the activity stops.
        auth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        progressBar.visibility = View.INVISIBLE
                        intentNextScreen(account, username)
                    } else {
                        try {
                            // Rethrows the task's exception so the catch clauses can sort it by
                            // type. A collision means an account with this derived email already
                            // exists, because the same seed gives the same email.
                            throw task.exception!!
                        } catch (weakPassword: FirebaseAuthWeakPasswordException) {
                            standardAlertPopup("Creating User Failed", "There was an error in creating your user, please try again","Close")
                            progressBar.visibility = View.INVISIBLE
                        } catch (malformedEmail: FirebaseAuthInvalidCredentialsException) {
                            progressBar.visibility = View.INVISIBLE
                            standardAlertPopup("Creating User Failed", "There was an error in creating your user, please try again","Close")
                        } catch (existEmail: FirebaseAuthUserCollisionException) {
                            progressBar.visibility = View.INVISIBLE
                            standardAlertPopup("Creating User Failed", "User exists, try logging in instead?","Close")
                        } catch (e: Exception) {
                            showAlertText(true)
                            progressBar.visibility = View.INVISIBLE
                            standardAlertPopup("Creating User Failed", "There was an error in creating your user, please try again","Close")
                        }
                    }
                }
    }

    private fun showAlertText(bool: Boolean){
        // Shows or hides the warning icon and its text together from the single flag.
        warning.visibility = if(bool){  View.VISIBLE } else { View.GONE }
        warning_text.visibility = if(!bool){  View.GONE } else { View.VISIBLE }
    }

    /**
     * Only Continue goes on to create the user; Cancel closes the dialog and leaves the seed and
     * username as they were.
     */
    fun confirmSavedSeed(account: String, username: String){
        val alert = AlertDialog.Builder(this)
        alert.setTitle("Backed Up Seed?")
        alert.setMessage("Have you backed up your seed? Your seed is the only way to access your funds and your WeNano user. Tap continue to complete the setup")
        alert.setPositiveButton("Continue") { dialog, _ ->
            logInAndCreateUser(account, username)
        }
        alert.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }

        alert.show()
    }

    /**
     * Builds the one-button dialog that every error and status message on this screen uses; its
     * button only dismisses the dialog.
     */
    fun standardAlertPopup(title: String, message: String, buttonTitle: String){
        val alert = AlertDialog.Builder(this)
        alert.setTitle(title)
        alert.setMessage(message)
        alert.setNeutralButton(buttonTitle) { dialog, _ ->
            dialog.dismiss()
        }
        alert.show()
    }

}
