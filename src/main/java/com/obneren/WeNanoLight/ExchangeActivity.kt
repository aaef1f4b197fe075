/*
 * Drives a screen for exchanging Nano with other cryptocurrencies through the ChangeNow service,
 * in either a buy direction (another coin into the user's own Nano account) or a sell direction
 * (the user's Nano out to an address they type). A chip group switches between configureBuy and
 * configureSell, which set isBuy, fix one side to NANO, swap which spinner is visible and ask
 * ChangeNow for the currencies to offer. Choosing a spinner entry runs onItemSelected, which
 * stores selectedCurrency and fetches the allowed amount range for the pair. A sell then passes
 * through confirmTransactionPopup, sendPayment and authentication, and displayTransactionPopup
 * reports how it ended. Both popups dim the window with applyDim and undo the dim with clearDim
 * when they are dismissed.
 */
package com.obneren.WeNanoLight

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroupOverlay
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import android.transition.Slide
import androidx.transition.TransitionManager

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.firebase.auth.FirebaseAuth
import com.rotilho.jnano.commons.NanoAmount
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.AuthenticationHelper
import com.obneren.WeNanoLight.Helpers.ChangeNow
import com.obneren.WeNanoLight.Helpers.RPCApiHelper
import com.obneren.WeNanoLight.Helpers.TransactionHelper
import com.obneren.WeNanoLight.Models.ChangeNowTransaction
import com.obneren.WeNanoLight.Models.CryptoCurrency
import com.obneren.WeNanoLight.Models.UserManager

import java.math.BigDecimal
import java.util.ArrayList
import kotlin.math.floor

/**
 * Passed as the last argument of both getMinMaxAmount calls in onItemSelected, in the buy and the
 * sell direction alike.
 */
private val GENERIC = "standard"

/**
 * The activity is itself the spinner listener, so onItemSelected and onNothingSelected receive
 * selections from whichever spinner it is registered on.
 */
class ExchangeActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {
    val fb                 : FirebaseHelper                           = FirebaseHelper()
    private val nodeRequest         : RPCApiHelper                      = RPCApiHelper(this)
    val transactionHelper   : TransactionHelper                         = TransactionHelper(this)
    private val authenticationHelper: AuthenticationHelper              = AuthenticationHelper(this, this)
    /**
     * Resolved when the activity object is constructed; the !! throws a NullPointerException if
     * WeNanoApp.getInstance() returns null at that moment.
     */
    private val c                   : Context                           = WeNanoApp.getInstance()!!.applicationContext
    val changeNow           : ChangeNow                                 = ChangeNow(this)
    val tag                 : String                                    = "ExchangeActivity"

    private lateinit var auth                    : FirebaseAuth

    var tickerArray         : Array<String>                             = arrayOf("")
    /**
     * Read by sendPayment, which does nothing while this is null, and set back to null once a sent
     * transaction's status page is opened.
     */
    var changeNOWTransaction: ChangeNowTransaction?                     = null
    /**
     * Set by onItemSelected to the currenciesArray entry at the picked spinner position;
     * sendPayment needs it non-null and puts its name into the payment reference.
     */
    var selectedCurrency    : CryptoCurrency?                           = null
    /**
     * Indexed directly by spinner position in onItemSelected, so its order must match the
     * spinner's items position for position.
     */
    var currenciesArray     : ArrayList<CryptoCurrency>                 = arrayListOf()
    /**
     * Set by configureBuy and configureSell; onItemSelected uses it to decide on which side of the
     * pair the chosen currency goes.
     */
    var isBuy               : Boolean                                   = true
    /**
     * Stripped as a suffix from the send amount text when that field gains focus, so "0.5BTC" with
     * fromTicker "BTC" becomes "0.5".
     */
    var fromTicker          : String                                    = ""
    var toTicker            : String                                    = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exchange)

        // Keeps the soft keyboard from opening on its own when the screen appears, even though the
        // amount field can take focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        auth = FirebaseAuth.getInstance()

        //Handle styling of activity
        addStyle()

        //Handle Listeners
        handleListeners()

        //Set buy by default
        configureBuy()
    }

    override fun onStart() {
        super.onStart()
        updateStyle()
    }

    override fun onRestart() {
        super.onRestart()
        updateStyle()
    }

    /**
     * Handles styling of activity
     */
    private fun addStyle() {
        // Sets the buy heading and selects the buy chip before calling configureBuy, so the screen
        // opens in the buy direction.
        val heading: TextView = findViewById(R.id.exchange_header)
        heading.text = "Buy Nano"

        val buyChip: Chip = findViewById(R.id.exchange_selection_buy)
        buyChip.isSelected = true

        configureBuy()
    }

    fun handleListeners() {
        findViewById<Button>(R.id.exchange_close_btn).setOnClickListener {
            finish()
        }

        val cg        : ChipGroup   = findViewById(R.id.exchange_selection_cg)
        val buyChip   : Chip        = findViewById(R.id.exchange_selection_buy)
        val sellChip  : Chip        = findViewById(R.id.exchange_selection_sell)

        // The group reports the checked chip's id; any other id, including the one reported when
        // no chip is checked, leaves the current mode unchanged.
        cg.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                buyChip.id  -> configureBuy()
                sellChip.id -> configureSell()
            }
        }

        findViewById<Button>(R.id.exchange_buy_btn).setOnClickListener(BuyMoonpayClickListener(this))

        // When the amount field gains focus, a trailing fromTicker is removed so the user edits
        // only the number.
        findViewById<EditText>(R.id.exchange_send_amount).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val text: String = findViewById<EditText>(R.id.exchange_send_amount).text.toString().removeSuffix(fromTicker)
                // setText fires the SendAmountWatcher, so it is skipped when there is nothing
                // left to put back.
                if (text.isNotEmpty()) {
                    findViewById<EditText>(R.id.exchange_send_amount).setText(text)
                }
            }
        }


        findViewById<EditText>(R.id.exchange_send_amount).addTextChangedListener(SendAmountWatcher(this))

        findViewById<EditText>(R.id.exchange_receive_address).addTextChangedListener(ReceiveAddressWatcher(this))


        findViewById<Button>(R.id.exchange_swap_button).setOnClickListener(ExchangeSwapClickListener(this))
    }

    /**
     * Calls completion with 0.00 when the node reports "Account not found", with null for any
     * other error text, and otherwise with the balance cut down to six decimals by round; an empty
     * error string means the lookup succeeded.
     */
    fun getBalance(completion: (Double?) -> Unit) {
        val currentUser = UserManager.user
        if (currentUser != null) {
            nodeRequest.accountInfo(currentUser.accountID) { info ->
                if (info != null) {
                    if (info.error != "") {
                        if (info.error == "Account not found") {
                            completion(0.00)
                        } else {
                            completion(null)
                        }
                    } else {
                        val rounded = round(info.balanceNANO, 6)
                        completion(rounded)
                    }
                }
            }
        }
    }

    /**
     * Puts the screen in buy mode: the receive side is fixed to NANO with the user's own account
     * as a prefilled, disabled address, the send address is hidden and emptied, the amount is
     * cleared, and the send spinner becomes the currency chooser. Nothing changes when
     * UserManager.user is null, and fromTicker keeps its old value until onItemSelected sets it.
     */
    fun configureBuy() {
        val userOptional = UserManager.user
        if (userOptional != null) {
            isBuy = true
            toTicker = "NANO"

            val header: TextView =           findViewById(R.id.exchange_header)
            header.text = "Buy Nano"
            val orLabel: TextView =          findViewById(R.id.exchange_or_label)
            orLabel.visibility =             View.VISIBLE
            val buyButton: Button =          findViewById(R.id.exchange_buy_btn)
            buyButton.visibility =           View.VISIBLE
            val sendAddress: EditText =      findViewById(R.id.exchange_send_address)
            sendAddress.visibility =         View.INVISIBLE
            val fromLabel: TextView =        findViewById(R.id.exchange_from_label)
            fromLabel.visibility =           View.INVISIBLE

            val receiveAddress: EditText =   findViewById(R.id.exchange_receive_address)
            receiveAddress.setText(userOptional.accountID)
            receiveAddress.isEnabled =       false

            findViewById<EditText>(R.id.exchange_send_address).setText("")

            val sendAmount: EditText =       findViewById(R.id.exchange_send_amount)
            sendAmount.text.clear()

            val spinnerSend:  Spinner =      findViewById(R.id.exchange_spinner_send)
            spinnerSend.visibility =         View.VISIBLE
            val nanoLabelSend: TextView =    findViewById(R.id.exchange_send_nanolabel)
            nanoLabelSend.visibility =       View.INVISIBLE
            val spinnerReceive:  Spinner =   findViewById(R.id.exchange_spinner_receive)
            spinnerReceive.visibility =      View.INVISIBLE
            val nanoLabelReceive: TextView = findViewById(R.id.exchange_receive_nanolabel)
            nanoLabelReceive.visibility =    View.VISIBLE

            val spinner: Spinner = findViewById(R.id.exchange_spinner_send)

            // The true flag and BuySpinnerCallback go with the buy direction; the callback is
            // handed the send spinner to fill.
            changeNow.getAvailableTokens(true, BuySpinnerCallback(this, spinner))
        }
    }

    /**
     * Mirror of configureBuy for selling: the user's account is prefilled as the send address,
     * NANO becomes the source, and the receive address is emptied and enabled so the user can type
     * where the other currency should go, chosen with the receive spinner.
     */
    fun configureSell() {
        val userOptional = UserManager.user
        if (userOptional != null) {
            isBuy = false
            fromTicker = "NANO"

            val header: TextView =           findViewById(R.id.exchange_header)
            header.text = "Sell Nano"
            val orLabel: TextView =          findViewById(R.id.exchange_or_label)
            orLabel.visibility =             View.INVISIBLE
            val buyButton: Button =          findViewById(R.id.exchange_buy_btn)
            buyButton.visibility =           View.INVISIBLE
            val sendAddress: EditText =      findViewById(R.id.exchange_send_address)
            sendAddress.visibility =         View.VISIBLE
            val fromLabel: TextView =        findViewById(R.id.exchange_from_label)
            fromLabel.visibility =           View.VISIBLE

            findViewById<EditText>(R.id.exchange_send_address).setText(userOptional.accountID)
            findViewById<EditText>(R.id.exchange_receive_address).setText("")

            val sendAmount: EditText =       findViewById(R.id.exchange_send_amount)
            sendAmount.text.clear()

            val receiveAddress: EditText =   findViewById(R.id.exchange_receive_address)
            receiveAddress.isEnabled =       true

            val spinnerSend:  Spinner =      findViewById(R.id.exchange_spinner_send)
            spinnerSend.visibility =         View.INVISIBLE
            val nanoLabelSend: TextView =    findViewById(R.id.exchange_send_nanolabel)
            nanoLabelSend.visibility =       View.VISIBLE
            val spinnerReceive:  Spinner =   findViewById(R.id.exchange_spinner_receive)
            spinnerReceive.visibility =      View.VISIBLE
            val nanoLabelReceive: TextView = findViewById(R.id.exchange_receive_nanolabel)
            nanoLabelReceive.visibility =    View.INVISIBLE

            val spinner: Spinner = findViewById(R.id.exchange_spinner_receive)

            // The false flag and SellSpinnerCallback go with the sell direction; the callback is
            // handed the receive spinner to fill.
            changeNow.getAvailableTokens(false, SellSpinnerCallback(this, spinner))
        }
    }

    /**
     * Runs only when a user, a stored seed, changeNOWTransaction and selectedCurrency are all
     * present; if any is missing it returns without changing anything.
     */
    fun sendPayment() {
        //Get current user
        val currentUser = UserManager.user
        if (currentUser != null) {
            val seed = WeNanoApp.sPrefs.seed
            if (seed != null) {
                val transaction           = changeNOWTransaction
                val currentCurrency       = selectedCurrency

                if (transaction != null && currentCurrency != null) {

                    //Extract amount and payment reference
                    val amount           = transaction.amount.toDouble()
                    val paymentReference = "Sold " + transaction.amount + " Nano for " + currentCurrency.name

                    //Convert to Nano amount and ensure Amount greater than minimum
                    val nanoAmount = NanoAmount.ofNano(amount.toString()).toNano()
                    if (nanoAmount < BigDecimal("0.0001")) {
                        findViewById<TextView>(R.id.exchange_status_label).text = "Amount has to be minimum 0.0001 Nano"
                    } else {
                        //Authenticate and send payment
                        authenticationHelper.beginAuthentication(SendPaymentCallback(this, transaction, nanoAmount, currentUser, seed, paymentReference))
                    }
                }
            }
        }
    }

    /**
     * Asks the user to confirm a sell before sendPayment runs; amount and receiver are used only
     * in the description text.
     */
    fun confirmTransactionPopup(amount: String, receiver: String) {

        val bg: ViewGroup = this.window.decorView.rootView as ViewGroup
        // Dims the whole window at alpha 127 (255 × 0.5, truncated) until the popup is dismissed.
        applyDim(bg, 0.5f)
        val layout: View = layoutInflater.inflate(R.layout.popup_confirm, null)
        val continueButton: Button = layout.findViewById(R.id.confirmpopup_confirm_btn)
        val closeButton: Button = layout.findViewById(R.id.confirmpopup_cancel_btn)
        // Initialize a new instance of popup window
        val mPopupWindow = PopupWindow(layout)

        //Styling

        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val height = dm.heightPixels
        // Width is 85% of the display width, e.g. 1080 pixels gives 918.
        mPopupWindow.width = (dm.widthPixels * 0.85).toInt()

        // Every way of closing the popup, a tap outside it included, passes through this listener,
        // so the dim is removed and the status label emptied in each case.
        mPopupWindow.setOnDismissListener {
            clearDim(bg)
            findViewById<TextView>(R.id.exchange_status_label).text = ""
        }

        val description: TextView = layout.findViewById(R.id.confirmpopup_description)
        description.text = "Do you want to exchange " + amount + " Nano for " + receiver + "?"

        // Dismissing first means clearDim runs before sendPayment starts the authentication step.
        continueButton.setOnClickListener {
            // Dismiss the popup window
            mPopupWindow.dismiss()
            sendPayment()
        }

        closeButton.setOnClickListener {
            mPopupWindow.dismiss()
            // Makes the swap button pressable again after the user declines.
            findViewById<Button>(R.id.exchange_swap_button).isClickable = true
        }

        // Outside taps dismiss the popup, and focus lets it receive input such as the back key.
        mPopupWindow.isOutsideTouchable = true
        mPopupWindow.isFocusable = true


        // Set a transparent background for the popup window
        mPopupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // API level 21 and above
        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindow.elevation = 10.0F
        }

        // API level 23 and above
        if (Build.VERSION.SDK_INT >= 23) {
            mPopupWindow.enterTransition = Slide(Gravity.TOP)
            mPopupWindow.exitTransition = Slide(Gravity.RIGHT)
        }
        // Animates layout changes inside the activity's root view on the next frame.
        TransitionManager.beginDelayedTransition(findViewById(R.id.activity_exchange))

        // Set height for the popup window
        mPopupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT

        // Finally, show the popup window
        mPopupWindow.showAtLocation(findViewById<View>(R.id.activity_exchange), Gravity.CENTER, 0, 0)
    }

    /**
     * Shows how a sell ended; user is the receiving address named in the success text, and error
     * appears only in the failure text.
     */
    fun displayTransactionPopup(transactionSent: Boolean, transaction: ChangeNowTransaction, user: String,
                                amount: Double, error: String) {

        //Configure background and layout
        val bg: ViewGroup = this.window.decorView.rootView as ViewGroup
        applyDim(bg, 0.5f)
        val layout: View = layoutInflater.inflate(R.layout.popup_standard, null)

        val closeButton: Button = layout.findViewById(R.id.standardpopup_close_btn)
        val actionButton: Button = layout.findViewById(R.id.standardpopup_action_btn)
        val headerText: TextView = layout.findViewById(R.id.standardpopup_header)
        val descriptionText: TextView = layout.findViewById(R.id.standardpopup_description)

        // Initialize a new instance of popup window
        val mPopupWindow = PopupWindow(layout)

        //Styling
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val height = dm.heightPixels
        mPopupWindow.width = (dm.widthPixels * 0.85).toInt()


        mPopupWindow.setOnDismissListener {
            clearDim(bg)
            findViewById<TextView>(R.id.exchange_status_label).text = ""
        }

        //Handle result popup
        closeButton.visibility = View.GONE

        if (transactionSent) {
            headerText.text = "Transaction Sent!"
            descriptionText.text = "You have successfully sent " + amount + " Nano to " + user + " for " + transaction.toCurrency + ""

            actionButton.text = "View Transaction Status"
            // Clears the amount fields and changeNOWTransaction before opening the ChangeNow
            // status page for transaction.id in a Custom Tab, so a later sendPayment cannot reuse
            // this transaction.
            actionButton.setOnClickListener {
                mPopupWindow.dismiss()

                // Reset UI back to empty
                findViewById<EditText>(R.id.exchange_send_amount).text.clear()
                findViewById<EditText>(R.id.exchange_receive_amount).text.clear()

                //Remove transaction after successful processing
                changeNOWTransaction = null

                //Open transaction status page
                val customTabsIntent = CustomTabsIntent.Builder().build()
                customTabsIntent.launchUrl(this, Uri.parse("https://changenow.io/exchange/txs/" + transaction.id))
            }

            val backButton: Button = layout.findViewById(R.id.standardpopup_secondary_btn)
            backButton.visibility = View.VISIBLE
            backButton.text = "Back To Wallet"
            // Leaves the exchange screen entirely.
            backButton.setOnClickListener {
                mPopupWindow.dismiss()
                finish()
            }

        } else {
            headerText.text = "Transaction Failed!"
            descriptionText.text = "Transaction failed with error: " + error

            actionButton.text = "Try Again"
            // Re-enables the swap button so the user can retry with the inputs still in place.
            actionButton.setOnClickListener {
                mPopupWindow.dismiss()
                findViewById<Button>(R.id.exchange_swap_button).isClickable = true
            }

            val backButton: Button = layout.findViewById(R.id.standardpopup_secondary_btn)
            backButton.visibility = View.VISIBLE
            backButton.text = "Back To Wallet"
            backButton.setOnClickListener {
                mPopupWindow.dismiss()
                finish()
            }
        }

        mPopupWindow.isOutsideTouchable = true
        mPopupWindow.isFocusable = true


        // Set a transparent background for the popup window
        mPopupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // API level 21 and above
        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindow.elevation = 10.0F
        }

        // API level 23 and above
        if (Build.VERSION.SDK_INT >= 23) {
            mPopupWindow.enterTransition = Slide(Gravity.TOP)
            mPopupWindow.exitTransition = Slide(Gravity.RIGHT)
        }
        TransitionManager.beginDelayedTransition(findViewById(R.id.activity_exchange))

        // Set height for the popup window
        mPopupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT

        // Finally, show the popup window
        mPopupWindow.showAtLocation(findViewById<View>(R.id.activity_exchange), Gravity.CENTER, 0, 0)
    }

    /**
     * Clears the status label, stores the chosen currency, then asks ChangeNow for the amount
     * range in the current direction. The cast on the log line needs the adapter items to be
     * Strings, or it throws ClassCastException.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        Log.d(tag, "View is " + view)

        if (parent != null) {
            Log.d(tag,                           parent.getItemAtPosition(position) as String)            // Ticker selected

            val statuevariable: TextView =       findViewById(R.id.exchange_status_label)
            statuevariable.text = ""

            val currency = currenciesArray[position]
            selectedCurrency = currency

            // Built on every selection but passed on only in the sell branch.
            val nano = CryptoCurrency("Nano", "Nano", false, "Nano", false, false)
            if (isBuy) {
                toTicker = "NANO"
                fromTicker = currency.ticker

                // Buy direction: the chosen currency is the source and NANO the target. A null
                // minimum shows a "try later" message and disables the swap button; otherwise the
                // button is enabled and the minimum becomes the amount hint, e.g. "min 0.01".
                changeNow.getMinMaxAmount(currency.ticker, currency.network, "NANO", "NANO", GENERIC) { min, max ->
                    if (min == null) {
                        findViewById<TextView>(R.id.exchange_status_label).text =
                            "Unable to Exchange with " + currency.ticker + " now, try later"

                        findViewById<Button>(R.id.exchange_swap_button).isEnabled = false
                    } else {
                        findViewById<Button>(R.id.exchange_swap_button).isEnabled = true
                        findViewById<EditText>(R.id.exchange_send_amount).hint = "min " + min
                        Log.d(tag, "Max: " + max + ", Min: " + min)

                    }
                }
            } else {
                fromTicker = "NANO"
                toTicker = currency.ticker

                // In the sell direction NANO is the source pair. The result is handled by
                // ExchangeRangeCallback, which gets both the chosen currency and the local
                // nano descriptor.
                changeNow.getMinMaxAmount("NANO", "NANO", currency.ticker, currency.network, GENERIC, ExchangeRangeCallback(this, kotlin.jvm.internal.Ref.ObjectRef<CryptoCurrency?>().apply { element = currency }, nano))
            }
        }
    }

    /**
     * Truncates toward negative infinity rather than rounding to nearest: with precision 6 the
     * scale is 1,000,000, so 1.23456789 becomes floor(1234567.89) / 1,000,000 = 1.234567.
     * Precision 0 leaves the scale at 1 and drops the fraction.
     */
    private fun round(value: Double, precision: Int): Double {
        var scale = 1.0
        for (i in 0 until precision) {
            scale *= 10
        }
        return floor(value * scale) / scale
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        Log.d(tag, "Nothing selected in Spinnner")
    }

    fun updateStyle() {
    }

    /**
     * Paints a black layer on the parent's overlay with alpha dimAmount × 255, truncated; the
     * bounds come from the parent's size at call time, so a later resize is not covered.
     */
    fun applyDim(parent: ViewGroup, dimAmount: Float) {
        val dim = ColorDrawable(Color.BLACK)
        dim.setBounds(0, 0, parent.width, parent.height)
        dim.alpha = (255 * dimAmount).toInt()
        val overlay: ViewGroupOverlay = parent.overlay
        overlay.add(dim)
    }

    /**
     * Removes every drawable from the overlay, not only the one added by applyDim.
     */
    fun clearDim(parent: ViewGroup) {
        val overlay: ViewGroupOverlay = parent.overlay
        overlay.clear()
    }
}
