/*
 * Shows the details of a charity tied to a spot, using the Spot and Charity parcelables passed in
 * the launching intent. onCreate stores both, sets the header once and attaches the click
 * listeners, while updateStyle refreshes every other field each time the screen starts. A fiat
 * goal is turned into Nano by fetching a bid price with API.sendGetRequest and updating the goal
 * text inside the callback. The class also implements Parcelable, writing and reading spot and
 * then charity in the same order.
 */
package com.obneren.WeNanoLight

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroupOverlay
import android.view.WindowManager
import android.webkit.URLUtil
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obneren.WeNanoLight.API.API
import com.obneren.WeNanoLight.Crypto.CryptHelper
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.RPCApiHelper
import com.obneren.WeNanoLight.Models.Charity
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.UserManager
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Currency
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

class CharityInfoActivity() : AppCompatActivity(), Parcelable {

    // Classes
    private val cryptoHelper    = CryptHelper()
    private var nodeRequest     = RPCApiHelper(this)
    private var fb              = FirebaseHelper()

    // Stored Data
    private lateinit var spot       : Spot
    private lateinit var charity    : Charity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_charityinfo)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // Both extras must be present under these keys: setStyle, updateStyle and every listener
        // read these lateinit fields, so they are assigned before anything else touches them.
        spot    = intent.getParcelableExtra("spot")!!
        charity = intent.getParcelableExtra("charity")!!

        linkListeners()
        setStyle()
    }

    override fun onStart() {
        super.onStart()

        // onStart always comes after onCreate, so spot and charity are set here; after onRestart
        // the system also calls onStart, so a restart runs updateStyle twice.
        updateStyle()
    }

    override fun onRestart() {
        super.onRestart()

        updateStyle()
    }

    fun setStyle() {
        findViewById<TextView>(R.id.charityinfo_header).text = charity.title
    }

    fun updateStyle() {
        // An empty website string hides its view but still leaves its space in the layout.
        if (charity.charityWebSite == "") findViewById<TextView>(R.id.charityinfo_website_charity).visibility = View.INVISIBLE

        if (charity.orgWebSite == "") findViewById<TextView>(R.id.charityinfo_website_organization).visibility = View.INVISIBLE

        findViewById<TextView>(R.id.charityinfo_organizer).text             = "Run by " + charity.organization
        findViewById<TextView>(R.id.charityinfo_organizer_desc).text        = charity.orgDescription
        findViewById<TextView>(R.id.charityinfo_website_organization).text  = charity.orgWebSite
        findViewById<TextView>(R.id.charityinfo_description).text           = charity.description
        findViewById<TextView>(R.id.charityinfo_website_charity).text       = charity.charityWebSite

        // Integer division by 1000 gives whole seconds, because timeEnds is compared and stored as
        // Unix seconds.
        val now: Double = (System.currentTimeMillis() / 1000).toDouble()
        if(now > charity.timeEnds) {
            findViewById<TextView>(R.id.charityinfo_timeleft).text          = "This Charity has ended"
        }
        else {
            val calendar: Calendar = Calendar.getInstance(TimeZone.getDefault())
            // Multiplying by 1000 turns timeEnds back into milliseconds for Calendar.
            calendar.timeInMillis = (charity.timeEnds * 1000).toLong()

            // Formats as a two-digit day, a short month name and a four-digit year, using the
            // device's default locale.
            val formatter: SimpleDateFormat = SimpleDateFormat("dd MMM yyyy")
            val formatted: String = formatter.format(calendar.time)

            findViewById<TextView>(R.id.charityinfo_timeleft).text          = "This Charity ends on the $formatted"
        }

        // The donated amount is shown rounded to two places by round, for example 0.125 becomes
        // 0.12.
        findViewById<TextView>(R.id.charityinfo_amount_donated).text = round(charity.NANODonated, 2).toString() + " Nano"

        // A goal of zero or less counts as no goal.
        if (charity.goalAmount > 0.0) {
            if (charity.currency == "NANO") {
                findViewById<TextView>(R.id.charityinfo_amount_goal).text       = charity.goalAmount.toString() + " Nano"
            }
            else {
                // This is a var because the request callback assigns it later.
                var goalPrice: Double = 0.0

                var currencyCode: String = charity.currency
                // If the callback gets a null result, the goal text is left as it was.
                API(this).sendGetRequest("https://api.moonpay.io/v3/currencies/nano/bid_price?apiKey=YOUR_MOONPAY_API_KEY") { result ->
                    if (result != null) {
                        val json: JSONObject = JSONObject(result)
                        // The response is read as a JSON object keyed by currency code; a code
                        // that is not present falls back to the USD price.
                        if(json.has(currencyCode)) {
                            goalPrice = json.getDouble(currencyCode)
                        }
                        else {
                            goalPrice = json.getDouble("USD")
                            currencyCode = Currency.getInstance(Locale.US).toString()
                        }

                        // Convert the fiat goal into Nano using the current bid price
                        goalPrice = charity.goalAmount / goalPrice

                        // For example, a goal of 100 at a bid price of 0.8 gives 100 / 0.8 = 125.0
                        // Nano.
                        findViewById<TextView>(R.id.charityinfo_amount_goal).text = round(goalPrice, 2).toString() + " Nano"
                    }
                }
            }
        }
        else {
            findViewById<TextView>(R.id.charityinfo_amount_goal).text       = "No Goal"
        }
    }

    private fun linkListeners() {
        // Listeners are attached only when UserManager returns a user; otherwise the back, share
        // and website views do nothing when tapped.
        var user: User? = UserManager.getUser()

        if (user != null) {
            // Back Button
            val backBtn = findViewById<Button>(R.id.charityinfo_back_btn)
            backBtn.setOnClickListener {
                finish()
            }

            // Share Button
            findViewById<TextView>(R.id.charityinfo_share_btn).setOnClickListener {
                if (!spot.isGlobal) {}
                else {
                    // Removes the "nano_" prefix and joins the first and last four characters, so
                    // "nano_abcd…wxyz" gives "abcdwxyz".
                    val shareID: String = spot.spotAccount.replace("nano_", "").take(4) + "" + spot.spotAccount.replace("nano_", "").takeLast(4)
                    val shareLink: String = "https://share.example/s/" + shareID
                    var spotTextShare: String
                    // Only the wording changes: "my" when the current user hosts the spot, "the"
                    // otherwise.
                    if (spot.hostAccount == user!!.accountID) {
                        spotTextShare = "Check out my " + charity.title + " WeNano Charity! " + shareLink
                    } else {
                        spotTextShare = "Check out the " + charity.title + " WeNano Charity! " + shareLink
                    }

                    val sendIntent: Intent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    sendIntent.putExtra(Intent.EXTRA_TEXT, spotTextShare)
                    sendIntent.type = "text/plain"

                    // Passing null as the chooser title lets the system pick its own heading.
                    startActivity(Intent.createChooser(sendIntent, null))
                }
            }

            // Open Website Buttons
            findViewById<TextView>(R.id.charityinfo_website_organization).setOnClickListener {
                val url: String = charity.orgWebSite

                val intent = Intent(Intent.ACTION_VIEW)

                // The URL must match Patterns.WEB_URL in lowercase and also pass
                // URLUtil.isValidUrl. The second check expects a scheme, so a bare domain passes
                // the first test but fails the second, and the tap does nothing.
                val patternMatch: Pattern = Patterns.WEB_URL
                if (patternMatch.matcher(url.toLowerCase()).matches() && URLUtil.isValidUrl(url)) {
                    intent.data = Uri.parse(url)
                    startActivity(intent)
                }
            }
            // Uses the same two-step URL check as the organization link.
            findViewById<TextView>(R.id.charityinfo_website_charity).setOnClickListener {
                val url: String = charity.charityWebSite

                val intent = Intent(Intent.ACTION_VIEW)

                val patternMatch: Pattern = Patterns.WEB_URL
                if (patternMatch.matcher(url.toLowerCase()).matches() && URLUtil.isValidUrl(url)) {
                    intent.data = Uri.parse(url)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Scales by 10^places, rounds with Math.rint and scales back. rint rounds halves to even, so
     * 0.125 with 2 places gives 12.5, then 12.0, then 0.12.
     */
    private fun round(value: Double, places: Int): Double {
        var result: Double = value
        var multiplier = 1.0
        for (i in 0 until places) multiplier *= 10
        result *= multiplier
        result = Math.rint(result)
        return result / multiplier
    }

    /**
     * Sizes the black drawable to the parent's size at call time, so a parent that has not been
     * laid out yet gets an empty overlay. The alpha is 255 × dimAmount, so 0.5 gives 127.
     */
    fun applyDim(parent: ViewGroup, dimAmount: Float) {
        val dim = ColorDrawable(Color.BLACK)
        dim.setBounds(0, 0, parent.getWidth(), parent.getHeight())
        dim.alpha = (255 * dimAmount).toInt()
        val overlay: ViewGroupOverlay = parent.getOverlay()
        overlay.add(dim)
    }

    /**
     * Clears the whole overlay, which removes every drawable in it, not only the ones added by
     * applyDim.
     */
    fun clearDim(parent: ViewGroup) {
        val overlay: ViewGroupOverlay = parent.getOverlay()
        overlay.clear()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes spot before charity; the Parcel constructor must read them back in this order.
     */
    override fun writeToParcel(parcel: Parcel, p1: Int) {
        parcel.writeParcelable(spot, p1)
        parcel.writeParcelable(charity, p1)
    }

    /**
     * Parcelable needs this static CREATOR so the platform can rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<CharityInfoActivity> {
        override fun createFromParcel(parcel: Parcel): CharityInfoActivity {
            return CharityInfoActivity(parcel)
        }

        override fun newArray(size: Int): Array<CharityInfoActivity?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads spot and then charity, matching the order in writeToParcel.
     */
    constructor(parcel: Parcel) : this() {
        spot = parcel.readParcelable(Spot::class.java.classLoader)!!
        charity = parcel.readParcelable(Charity::class.java.classLoader)!!
    }
}
