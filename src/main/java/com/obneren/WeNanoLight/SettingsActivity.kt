/*
 * Runs the settings screen, where a signed-in user copies a backup of the seed, sets the quick tip
 * base amount and its authentication switch, toggles loading of all spots, opens support and
 * policy links, or logs out. onCreate wires every listener once, and onStart reloads the controls
 * from UserManager.user and sPrefs each time the screen is shown. Quick tip changes go into the
 * shared UserManager.user, and the whole user is then written through FirebaseHelper. The quick
 * tip field shows a " Nano" suffix while unfocused, drops it while being edited, and a text
 * watcher tidies leading zeros as the user types.
 */
package com.obneren.WeNanoLight

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent

import com.google.firebase.auth.FirebaseAuth
import com.rotilho.jnano.commons.NanoHelper
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.AuthenticationHelper
import com.obneren.WeNanoLight.Helpers.CommonHelper
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.WeNanoApp.Companion.sPrefs

import kotlinx.android.synthetic.main.activity_settings.*

class SettingsActivity : AppCompatActivity() {

    // Assigned in onCreate; logOut uses it to sign out.
    private lateinit var auth: FirebaseAuth

    // Built when the activity object is created. Its beginAuthentication guards the seed copy.
    var authenticationHelper: AuthenticationHelper = AuthenticationHelper(this, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)
        // Keeps the keyboard closed when the screen opens, even though the screen has an editable
        // quick tip field.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        auth = FirebaseAuth.getInstance()

        // Listeners are attached before onStart runs, so updateStyle's setChecked and setText
        // calls pass through them.
        linkListeners()
        setStyle()
    }

    override fun onStart() {
        super.onStart()
        // If a stored value differs from a switch's current state, setChecked fires that switch's
        // listener, so the quick tip switch can write the user to the database here.
        updateStyle()
    }

    // The version label is filled only when a user is loaded.
    fun setStyle(){
        val user = UserManager.user

        if (user != null) {
            version.text = "Version: ${CommonHelper.getPackageVersion(this).toString()}"
        }
    }

    fun updateStyle(){
        val user = UserManager.user

        if (user != null) {
            settings_quicktipupdate_btn.visibility = GONE
            settings_quicktipauth_switch.isChecked = user.authForQuickTip
            settings_loadspots_switch.isChecked = sPrefs.loadAllSpots
            // setText runs the text watcher, and the suffix is added here because the field starts
            // without focus.
            settings_quicktip_et.setText("${user.quickTipBaseValue} Nano")
        }
    }

    /**
     * Link views with listeners
     */
    private fun linkListeners() {
        settings_back_btn.setOnClickListener { finish() }
        settings_copy_seed_btn.setOnClickListener {
            // The callback gets true only on successful authentication. Otherwise nothing is
            // copied.
            authenticationHelper.beginAuthentication {
                if (it) {
                    val seed = sPrefs.seed
                    if (seed != null) {
                        // Add to clipboard
                        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The seed bytes are turned into a hex string before being placed on the
                        // clipboard.
                        val clip = ClipData.newPlainText("secret", NanoHelper.toHex(seed))
                        clipboard.setPrimaryClip(clip)
                        settings_copy_seed_btn.text = "Seed copied to clipboard!"

                        // Puts the button label back 3000 ms after the copy.
                        Handler().postDelayed({
                            settings_copy_seed_btn.text = "Backup Seed"
                        }, 3000)
                    }
                }
            }
        }
        // Checks run in order: empty, not a number, above 1, below 0.01. So 1 and 0.01 are both
        // accepted, "1.5" is rejected as too high, and "0.005" as too low.
        settings_quicktipupdate_btn.setOnClickListener {

            // Update quicktip base amount
            val baseValue = settings_quicktip_et.text.toString().removeSuffix(" Nano")

            if (baseValue == "") {
                settings_quicktip_et.error = "No amount entered"
                return@setOnClickListener
            }

            // Check that the amount is a number
            try {
                // The parse only tests the text. A failure shows the minimum-amount message.
                baseValue.toDouble()
            } catch (ex: NumberFormatException) {
                settings_quicktip_et.error = "Quicktip base amount has to be minimum 0.01 Nano"
                return@setOnClickListener
            }

            val quicktipBaseValue = baseValue.toDouble()

            if (quicktipBaseValue > 1.0) {
                settings_quicktip_et.error = "Quicktip base amount can not be higher than 1 Nano"
                return@setOnClickListener
            }

            if (quicktipBaseValue < 0.01) {
                settings_quicktip_et.error = "Quicktip base amount can not be lower than 0.01 Nano"
                return@setOnClickListener
            }

            if (UserManager.user != null) {
                UserManager.user?.quickTipBaseValue = quicktipBaseValue
            }

            if (UserManager.user != null) {
                // The whole user object is written, not just the changed field.
                FirebaseHelper().updateUserToDB(UserManager.user!!)

                hideKeyboard(settings_quicktip_et)
                // Clearing focus fires the focus listener, which hides the update button and adds
                // the suffix back.
                settings_quicktip_et.clearFocus()
            }
        }
        settings_quicktipauth_switch.setOnCheckedChangeListener { _, state ->

            if (UserManager.user != null) {
                UserManager.user?.authForQuickTip = state
            }

            if (UserManager.user != null) {
                // Every change, including one fired from updateStyle, writes the user to the
                // database.
                FirebaseHelper().updateUserToDB(UserManager.user!!)
            }
        }
        settings_loadspots_switch.setOnCheckedChangeListener { _, state ->
            sPrefs.loadAllSpots = state
        }
        logout_btn.setOnClickListener { confirmLogoutPopup() }
        discord_link.setOnClickListener {
           // The target comes from a string resource and opens in any app that handles
           // ACTION_VIEW.
           val url = getString(R.string.link_discord)
           val i = Intent(Intent.ACTION_VIEW)
           i.data = Uri.parse(url)
           startActivity(i)
        }
        email_link.setOnClickListener {
            // A mailto URI limits the chooser to email apps. The subject and body are fixed text.
            val email = Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","support@app.example", null))
            email.putExtra(Intent.EXTRA_SUBJECT, "Subject")
            email.putExtra(Intent.EXTRA_TEXT, "Body")
            startActivity(Intent.createChooser(email, "Send email..."))
        }
        privacy_link.setOnClickListener {
            // Opened in a Custom Tab, so the user stays in this app's task.
            CustomTabsIntent.Builder().build().apply {
                val url = Uri.parse("https://app.example/docs/privacypolicy.html")
                launchUrl(this@SettingsActivity, url)
            }
        }
        eula_link.setOnClickListener {
            CustomTabsIntent.Builder().build().apply {
                val url = Uri.parse("https://app.example/docs/eula.html")
                launchUrl(this@SettingsActivity, url)
            }
        }

        settings_quicktip_et.setOnFocusChangeListener { _, focus ->
            settings_quicktipupdate_btn.visibility = if (focus) VISIBLE else GONE

            if (!focus) {
                // Losing focus without pressing update shows the typed text with the suffix, but
                // does not save it. For example, "0.3" becomes "0.3 Nano".
                val quicktipBaseAmount = settings_quicktip_et.text.toString()
                settings_quicktip_et.setText("$quicktipBaseAmount Nano")
            } else {
                // Gaining focus clears any old validation error and removes the suffix, so only
                // the number is edited and parsed.
                settings_quicktip_et.error = null
                val quicktipBaseAmount = settings_quicktip_et.text.toString().removeSuffix(" Nano")
                settings_quicktip_et.setText(quicktipBaseAmount)
            }
        }

        settings_quicktip_et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Calling setText here runs this watcher again. Each rewrite drops one leading zero,
            // so the loop stops once none is left before a digit. "." becomes "0.", and "05"
            // becomes "5".
            override fun afterTextChanged(s: Editable?) {
                if (s.toString() == ".") {
                    settings_quicktip_et.setText("0.")
                    // Moves the cursor to the end, because setText would otherwise leave it at the
                    // start.
                    settings_quicktip_et.setSelection(settings_quicktip_et.text.length)
                }

                // A run of zeros such as "00" loses one zero.
                if (s.toString().startsWith("00")) {
                    settings_quicktip_et.setText(s.toString().substring(1))
                    settings_quicktip_et.setSelection(settings_quicktip_et.text.length)
                }

                // This drops a leading zero before a nonzero digit and keeps the rest, so "07.5"
                // becomes "7.5". "0.5" is left alone.
                for (i in 1..10) {
                    if (s.toString().startsWith("0$i")) {
                        settings_quicktip_et.setText(s.toString().substring(1))
                        settings_quicktip_et.setSelection(settings_quicktip_et.text.length)
                    }
                }
            }
        })
    }

    /**
     * Clear data and log out
     */
    private fun logOut() {
        // The token is cleared while still signed in; then sign-out, then the stored account, seed
        // and profile are cleared, so no later screen can find a session.
        FirebaseHelper().clearFCMTokenInFB()
        auth.signOut()
        // Clears the stored profile, account fields, uid, the in-memory user and the seed.
        sPrefs.setUserProfile(null)
        sPrefs.fb_account = ""
        sPrefs.account = ""
        sPrefs.fb_uid = ""
        UserManager.user = null
        sPrefs.setSeed(null)
        // finishAffinity closes this task's activities so that Back cannot return to a signed-in
        // screen. StartActivity is then launched fresh.
        finishAffinity()
        startActivity(Intent(this, StartActivity::class.java))
    }

    /**
     * Ask for confirmation before logging out
     */
    private fun confirmLogoutPopup() {
        // Only the positive button leads to logOut. Cancel just closes the dialog.
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Confirm Log Out")
        builder.setMessage("Make sure you have backed up your seed before logging out. It is the only way to gain access to your Nano and your WeNano account again")

        builder.setPositiveButton("Log Out") { _, _ ->
            logOut()
        }

        builder.setNegativeButton("Cancel") { dialogInterface, _ ->
            dialogInterface.dismiss()
        }

        builder.show()
    }

    /**
     * Hide the soft keyboard.
     *
     * @param view is the edittext instance for which you wanted to hide the keyboard.
     */
    private fun hideKeyboard(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the view's window token to find the window whose keyboard should close. Flag 0
        // means no extra hide conditions.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

}
