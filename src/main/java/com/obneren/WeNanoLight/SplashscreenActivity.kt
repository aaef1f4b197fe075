/*
 * Decides where the app opens at launch. A signed-in user with a stored seed goes to the
 * dashboard, or to a spot chat, mod chat, private chat or business screen when a push extra or
 * view link named one; everyone else goes to the start screen. handleIntents fills pnCat and pnID
 * from the launch intent, and intentNextScreenExistingUser reads them after deriving the account
 * from the seed and refreshing the user record. The goto methods then open the target on top of a
 * back stack and finish this activity. A 20-second handler message shows a fallback button if
 * nothing has finished the activity by then, and onStop cancels it.
 */
package com.obneren.WeNanoLight

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.rotilho.jnano.commons.NanoAccounts
import com.rotilho.jnano.commons.NanoKeys
import com.obneren.WeNanoLight.Crypto.CryptHelper
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.SpotHelper
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotChat
import com.obneren.WeNanoLight.Models.UserManager

/**
 * Only routes and then finishes itself; its own layout shows just a status text and a fallback
 * button.
 */
class SplashscreenActivity : AppCompatActivity() {

    /**
     * Set in onCreate; onStart and onRestart read currentUser from it, and the lifecycle always
     * runs onCreate before either.
     */
    private lateinit var auth: FirebaseAuth
    private var progressBar: ProgressBar? = null
    private var seed: ByteArray? = null
    private var rootLayout: ConstraintLayout? = null
    private val cryptoHelper = CryptHelper()
    internal val fb = FirebaseHelper()
    /**
     * Target id and category taken from the latest intent, or null when it named none;
     * intentNextScreenExistingUser clears both before it starts the lookup, so each target is
     * opened once.
     */
    var pnID: String? = null
    var pnCat: String? = null
    private val TAG = "SPLASH.kt"
    private val handler = Handler()
    /**
     * Android calls onStart right after onRestart, so onRestart sets this flag and onStart clears
     * it and returns, so the routing and the timer are not set up twice.
     */
    private var restarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splashscreen)

        auth = FirebaseAuth.getInstance()


    }

    override fun onStart() {
        super.onStart()
        if (restarted) {
            restarted = false
            return
        }

        val currentUser = auth.currentUser
        // Must run before routing, because intentNextScreenExistingUser reads the pnCat and pnID
        // this fills.
        handleIntents()

        if (currentUser != null) {
            // With a seed, the account is derived and the user routed; without one the user must
            // go through the start screen.
            WeNanoApp.sPrefs.seed ?.let { intentNextScreenExistingUser(currentUser) }?:run{
                startActivity(Intent(this, StartActivity::class.java))
                finish()
            }
        } else {
            startActivity(Intent(this, StartActivity::class.java))
            finish()

        }

        // Resets the fallback UI each time routing begins, so an earlier timeout message does not
        // stay on screen.
        findViewById<TextView>(R.id.splashscreen_action_btn).visibility = View.GONE
        findViewById<TextView>(R.id.splash_status).text = ""
        // This fires 20000 ms later unless the activity stops first: it shows the status text and the
        // button, and the button finishes this activity.
        handler.postDelayed(
            {
                findViewById<TextView>(R.id.splashscreen_action_btn).visibility = View.VISIBLE
                findViewById<TextView>(R.id.splash_status).text = "Problems signing in, check your internet connection or try a bit later"
                findViewById<TextView>(R.id.splashscreen_action_btn).text = "Go To Start Screen"

            }, 20000)
        setupListener()
    }


    /**
     * Only stores the new target. It is opened when the routing next runs from onStart or
     * onRestart.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // if we are here, this means our activity is in the Memory, and launched with a new intent
        setIntent(intent)
        // handle the incoming intent's data
        handleIntents()


    }

    private fun handleIntents() {


        Log.d("INTENT", intent.toString())

        // Turns the data URI into text and splits it on slashes. For a view link whose path ends
        // in s/abc123, the last two segments are "s" and "abc123", giving the Spotchat category
        // and id abc123.
        val intentData: String = this.intent?.data.toString()
        val intentAction: String = this.intent.action ?: "No Action"

        Log.d("IntentData", intentData)
        Log.d("IntentAction", intentAction)

        val urlDataList = intentData.split("/")

        Log.d("INTENTURLCOM", urlDataList.toString())

        val intentID: String = urlDataList.last()

        Log.d("INTENTID", intentID)

        // A view link maps "s" to Spotchat and "b" to business. Any other segment leaves pnCat and
        // pnID as they were.
        if(intentAction == "android.intent.action.VIEW"){
            Log.d("INTENTTEST", "IS INTENT ACTION VIEW")

            if(urlDataList[urlDataList.size-2] == "s"){
                Log.d("INTENTTYPE", "SPOTS")
                pnCat = "Spotchat"
                pnID = intentID
            }else if(urlDataList[urlDataList.size - 2] == "b"){
                Log.d("INTENTTYPE", "BUSINESSES")
                pnCat = "business"
                pnID = intentID
            }


        }else{
            // Push launches carry the target in the "category" and "id" extras. Missing extras
            // give null, so routing falls through to the dashboard.
            pnCat = intent.getStringExtra("category")
            pnID = intent.getStringExtra("id")

        }

    }

    override fun onStop() {
        super.onStop()
        // Drops every pending message, so the fallback cannot change the views while the activity
        // is stopped. onRestart posts a fresh one.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onRestart() {
        super.onRestart()
        // Set before routing so the onStart that follows skips its own pass.
        restarted = true
        val currentUser = auth.currentUser

        if (currentUser != null) {
            WeNanoApp.sPrefs.seed ?.let { intentNextScreenExistingUser(currentUser) }?:run{
                startActivity(Intent(this, StartActivity::class.java))
                finish()
            }
        } else {
            startActivity(Intent(this, StartActivity::class.java))
            finish()

        }
        findViewById<TextView>(R.id.splashscreen_action_btn).visibility = View.GONE
        findViewById<TextView>(R.id.splash_status).text = ""

        handler.postDelayed(
            {
                findViewById<TextView>(R.id.splashscreen_action_btn).visibility = View.VISIBLE
                findViewById<TextView>(R.id.splash_status).text = "Problems signing in, check your internet connection or try a bit later"
                findViewById<TextView>(R.id.splashscreen_action_btn).text = "Go To Start Screen"

            }, 20000)
        setupListener()
    }


    /**
     * The button only becomes visible through the timer. Tapping it finishes this activity.
     */
    fun setupListener(){


        findViewById<TextView>(R.id.splashscreen_action_btn).setOnClickListener {
            finish()
        }



    }

    /**
     * Derives the account at key index 0 of the stored seed, saves it with the Firebase uid and
     * device ID, and refreshes the user's FCM token in the database. It then opens the pending
     * target if there is one, or the dashboard. An invalid derived account sends the user to the
     * start screen.
     */
    fun intentNextScreenExistingUser(currentUser: FirebaseUser?){
        if(currentUser != null) {
            WeNanoApp.sPrefs.seed?.let { seed ->

                val sk = NanoKeys.createPrivateKey(seed, 0)
                val pk = NanoKeys.createPublicKey(sk)
                val acc = NanoAccounts.createAccount(pk)

                if (!NanoAccounts.isValid(acc)) {
                    startActivity(Intent(this, StartActivity::class.java))
                    finish()
                    return

                } else {
                    // These preference values are saved before the database call, because
                    // getUserFromDB is given sPrefs.account and the goto methods read
                    // sPrefs.deviceID.
                    WeNanoApp.sPrefs.fb_uid = currentUser.uid
                    WeNanoApp.sPrefs.account = acc
                    val deviceID = Settings.Secure.getString(
                        contentResolver,
                        Settings.Secure.ANDROID_ID
                    )
                    WeNanoApp.sPrefs.deviceID = deviceID

                    // If the lookup returns no user, nothing here opens a screen, and only the
                    // fallback timer remains.
                    fb.getUserFromDB(WeNanoApp.sPrefs.account) { person, user ->
                       user?.let { user ->
                           fb.getFCMToken { token ->
                               user.FCMToken = token ?: ""
                               user.deviceID = deviceID
                               // A null token is stored as an empty string. The updated user is
                               // put in UserManager and written back to the database before any
                               // navigation starts.
                               UserManager.setUser(user)
                               fb.updateUserToDB(user)

                               // Without both a category and an id there is no target, so the
                               // dashboard opens.
                               if (pnCat != null && pnID != null) {
                                   if (pnCat == "Spotchat") {
                                       Log.d("PUSH!", "${pnCat}")
                                       val mSpot = pnID
                                       val acc = pnID

                                       Log.d("LENGTH", pnID?.length.toString())

                                       val length = pnID!!.length

                                       // The values are cleared before the asynchronous lookup, so
                                       // a later routing pass does not open the same target again.
                                       pnID = null
                                       pnCat = null

                                       // Ids of 10 or more characters are looked up in full; 6 to
                                       // 9 characters use the truncated lookup; 5 or fewer open
                                       // the dashboard.
                                       if(length > 9){

                                           val fb = FirebaseHelper()
                                           fb.getSpot(mSpot!!) { spot ->
                                               goToSpotChat(spot)
                                           }
                                       }else if(length > 5){
                                           // The truncated lookup takes the first and last four
                                           // characters: an 8-character id abcdwxyz is passed as
                                           // abcd and wxyz.
                                           fb.getSpotByAccountTruncated(acc!!.take(4), acc!!.takeLast(4)){spot, distance ->
                                               goToSpotChat(spot)
                                           }
                                       }else{
                                           startActivity(Intent(this, DashboardActivity::class.java))
                                           finish()
                                       }




                                   }else if(pnCat == "modchat"){
                                       // The modchat and privatechat categories can only come from
                                       // push extras, because handleIntents maps view links to
                                       // Spotchat or business alone.
                                       Log.d("PUSH!", "${pnCat}")
                                       val mSpot = pnID

                                       pnID = null
                                       pnCat = null

                                       val fb = FirebaseHelper()
                                       fb.getSpot(mSpot!!){spot ->
                                           gotoModChat(spot)
                                       }
                                   } else if (pnCat == "privatechat") {
                                       Log.d("PUSH!", "${pnCat}")
                                       val personID = pnID

                                       pnID = null
                                       pnCat = null

                                       val fb = FirebaseHelper()
                                       fb.getPersonFromDB(personID!!) { person ->
                                           gotoPrivateChat(person)
                                       }

                                   }else if(pnCat == "business"){


                                       val businessID = pnID

                                       pnID = null
                                       pnCat = null




                                       // An empty id opens the dashboard, ids of 1 to 9 characters
                                       // use the truncated lookup, and 10 or more use the full
                                       // one. The labeled return leaves only the token callback.
                                       if(businessID?.length == 0){
                                           startActivity(Intent(this, DashboardActivity::class.java))
                                           finish()
                                           return@getFCMToken
                                       }else if(businessID!!.length <10 ){
                                           fb.getBusinessByIDTruncated(businessID!!.take(4), businessID!!.takeLast(4)){business, distance ->
                                               gotoBusiness(business)
                                           }
                                       }else {

                                           val fb = FirebaseHelper()
                                           fb.getBusiness(businessID!!) { business ->
                                               gotoBusiness(business)


                                           }
                                       }
                                   }else {

                                       startActivity(Intent(this, DashboardActivity::class.java))
                                       finish()
                                   }

                               }else {

                                   startActivity(Intent(this, DashboardActivity::class.java))
                                   finish()

                               }
                           }

                       }
                    }
                }
            }
        }

    }

    /**
     * With no business found, this opens a plain dashboard. Otherwise it opens the business screen
     * over the dashboard, passing the business and a fixed distance.
     */
    internal fun gotoBusiness(business: Business?){
        if(business != null){

            val dashboardIntent = Intent(this, DashboardActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            val businessactivityIntent = Intent(this, BusinessActivity::class.java)
            businessactivityIntent.putExtra("business", business)
            businessactivityIntent.putExtra("distance", 1.0e6)
            // Sending a PendingIntent array starts the last activity with the earlier ones below
            // it, so Back returns to the dashboard. FLAG_UPDATE_CURRENT gives an existing pending
            // intent with the same request code these new extras.
            PendingIntent.getActivities(this, 3, arrayOf(dashboardIntent, businessactivityIntent), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE).send()
            finish()

        }else{
            startActivity(Intent(this, DashboardActivity::class.java))
            finish()

        }
    }

    /**
     * The private chat for this person is fetched first. The chat is then opened over the chat
     * list and the dashboard, and a null person opens the dashboard.
     */
    internal fun gotoPrivateChat(person: Person?){
        person?.let {person ->
            fb.getPrivateChat(person){privateChat ->

                val dashboardIntent = Intent(this@SplashscreenActivity, DashboardActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                val chatlistIntent = Intent(this@SplashscreenActivity, ChatlistActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                val privatechatactivityIntent = Intent(this@SplashscreenActivity, PrivateChatActivity::class.java).apply {
                    putExtra("person", person)
                    putExtra("privateChat", privateChat)
                }
                PendingIntent.getActivities(this@SplashscreenActivity, 3,
                    arrayOf(dashboardIntent, chatlistIntent, privatechatactivityIntent),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE).send()
                finish()
            }
        }?:run{
            startActivity(Intent(this, DashboardActivity::class.java))
            finish()
        }
    }

    internal fun gotoModChat(spot: Spot?){
        if(spot != null){
            // This fetches the spot annotation for this device, then the user's subscription to
            // the spot. A missing subscription counts as not muted, and the mod room opens over
            // the chat list and the dashboard.
            SpotHelper.getSpotAnnotation(WeNanoApp.sPrefs.deviceID, spot, true){spotAnnotation ->

                val fb = FirebaseHelper()
                fb.getSubscribedSpot(spot.spotAccount){subscription ->
                    val spotchat = SpotChat(spot, null, 0.0, subscription?.muted?:false)

                    val dashboardIntent = Intent(this@SplashscreenActivity, DashboardActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    val chatlistIntent = Intent(this@SplashscreenActivity, ChatlistActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    val spothubIntent = Intent(this@SplashscreenActivity, SpothubModroomActivity::class.java).apply {
                        putExtra("spotAnnotation", spotAnnotation)
                        putExtra("spotChat", spotchat)
                        putExtra("spotChatSubscription", subscription)
                    }

                    PendingIntent.getActivities(this@SplashscreenActivity, 4,
                        arrayOf(dashboardIntent, chatlistIntent, spothubIntent),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE).send()
                    finish()
                }

            }

        }else{
            startActivity(Intent(this, DashboardActivity::class.java))
            finish()
        }
    }

    /**
     * Like gotoModChat, but the chat opens in SpotHub. Charity spots first fetch their charity and
     * open in CharityHub instead.
     */
    internal fun goToSpotChat(spot: Spot?){
        if(spot != null){
            SpotHelper.getSpotAnnotation(WeNanoApp.sPrefs.deviceID, spot, true){spotAnnotation ->

                val fb = FirebaseHelper()
                fb.getSubscribedSpot(spot.spotAccount){subscription ->


                    val spotchat = SpotChat(spot, null, 0.0, subscription?.muted?:false)

                    val dashboardIntent = Intent(this@SplashscreenActivity, DashboardActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    val chatlistIntent = Intent(this@SplashscreenActivity, ChatlistActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }

                    if(!spot.isCharity){
                        val spothubIntent = Intent(this@SplashscreenActivity, SpothubActivity::class.java).apply {
                            putExtra("spotAnnotation", spotAnnotation)
                            putExtra("spotChat", spotchat)
                            putExtra("spotChatSubscription", subscription)
                        }
                        PendingIntent.getActivities(this@SplashscreenActivity, 2,
                            arrayOf(dashboardIntent, chatlistIntent, spothubIntent),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE).send()
                        finish()
                    }else{
                        // This uses the activity's shared FirebaseHelper, not the local one
                        // created above.
                        this@SplashscreenActivity.fb.getCharity(spot.charityID){charity ->
                            if(charity != null){
                                val charityhubIntent = Intent(this@SplashscreenActivity, CharityhubActivity::class.java).apply {
                                    putExtra("spotAnnotation", spotAnnotation)
                                    putExtra("spotChat", spotchat)
                                    putExtra("spotChatSubscription", subscription)
                                    putExtra("charity", charity)
                                }
                                PendingIntent.getActivities(this@SplashscreenActivity, 2,
                                    arrayOf(dashboardIntent, chatlistIntent, charityhubIntent),
                                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE).send()
                                finish()
                            }else{
                                // If no charity is found, the dashboard opens alone, without the
                                // back stack.
                                val dashIntent = Intent(this@SplashscreenActivity, DashboardActivity::class.java)
                                startActivity(dashIntent)
                                finish()
                            }
                        }

                    }
                }
            }
        }else{
            startActivity(Intent(this, DashboardActivity::class.java))
            finish()
        }
    }

}
