/*
 * Shows a three-column grid of people drawn from one of three Firebase sources (contacts, all
 * people, or people near the last known location), chosen with a chip group, and lets the user tip
 * or pay one of them. Each load captures the listRequest counter and drops its result if the chips
 * changed in the meantime; setupPeopleList then rebuilds the adapter, and the contacts, all-people
 * and nearby loads also keep the list in people for local filtering. Tapping a person sets
 * receiver and opens a bottom sheet of five preset tip amounts derived from the user's base value.
 * Picking one runs confirmQuickPopup, then sendQuickTip, which authenticates, sends through
 * TransactionHelper and records a Transaction and an Activity, and finally displayTransactionPopup
 * reports the outcome.
 */
package com.obneren.WeNanoLight

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroupOverlay
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.transition.Slide
import androidx.transition.TransitionManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.libraries.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.firebase.auth.FirebaseAuth
import com.rotilho.jnano.commons.NanoAmount
import com.rotilho.jnano.commons.NanoKeys
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.AuthenticationHelper
import com.obneren.WeNanoLight.Helpers.RPCApiHelper
import com.obneren.WeNanoLight.Helpers.TransactionHelper
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.Transaction
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.ViewComponents.PeopleList
import java.math.BigDecimal
import java.util.Locale

class PeopleActivity : AppCompatActivity() {

    private var rootLayout: ConstraintLayout? = null

    /**
     * Replaced by every showBottomBanner call; confirmQuickPopup dismisses it, which works because
     * only the sheet's preset buttons call confirmQuickPopup, after the sheet has been created.
     */
    lateinit var bottomSheetDialog: BottomSheetDialog

    /**
     * Supplies every people list and stores the transaction and activity records after a
     * successful tip.
     */
    internal val fb = FirebaseHelper()

    /**
     * Last list from contacts, all people or nearby; the local name filter reads it, but server
     * search results are never stored here.
     */
    var people = ArrayList<Person>()

    /**
     * Person the start payment button pays; set by a tap and reset to null on every chip change,
     * so the button does nothing until someone is picked again.
     */
    private var receiver: Person? = null

    private lateinit var auth: FirebaseAuth

    private lateinit var authenticationHelper: AuthenticationHelper

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Stays null until the one-time last-location lookup succeeds; the nearby chip checks it
     * before querying.
     */
    private var location: Location? = null

    /**
     * Generation counter for list loads. A load records the value when it starts and ignores its
     * reply if the value has moved, e.g. contacts start at 0, the user picks search (now 1), and
     * the late contacts reply is dropped.
     */
    private var listRequest = 0

    /**
     * Replaced by a fresh PeopleList on each setupPeopleList, which also reattaches the item click
     * handler.
     */
    private lateinit var adapter: PeopleList

    /**
     * Typed as LinearLayoutManager but holds a GridLayoutManager, which extends it.
     */
    private lateinit var linearLayoutManager: LinearLayoutManager

    private val nodeRequest = RPCApiHelper(this)

    internal val transactionHelper = TransactionHelper(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_people)
        // Keeps the keyboard closed on entry even though the screen has a search field.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        this.auth = FirebaseAuth.getInstance()
        authenticationHelper = AuthenticationHelper(this, this)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Asked for only once, asynchronously; if the nearby chip is chosen before this arrives,
        // or no last location exists, the nearby list stays empty.
        fusedLocationClient.lastLocation
            .addOnSuccessListener { currentLocation ->
                location = currentLocation
            }

        // Three columns, scrolling vertically.
        linearLayoutManager = GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)

        findViewById<RecyclerView>(R.id.people_list).apply {
            layoutManager = linearLayoutManager
        }

        // This first adapter wraps the people field itself; its click handler below only lasts
        // until the first setupPeopleList, which installs an adapter that also opens the tip
        // sheet.
        adapter = PeopleList(people)

        adapter.setOnItemClick { person ->
            Log.d("Person", person.nickName)
            receiver = person
            findViewById<Button>(R.id.people_startpayment_btn).text =
                "Send Nano To " + person.nickName
            findViewById<Button>(R.id.people_startpayment_btn).visibility = View.VISIBLE
        }

        findViewById<RecyclerView>(R.id.people_list).apply {
            adapter = this@PeopleActivity.adapter
        }

        addStyle()

        // Contacts are the default list, matching the chip checked next.
        getContacts()

        // Checked before handleListeners attaches the chip listener, so this change starts no
        // second contacts load.
        findViewById<Chip>(R.id.people_selection_contact).isChecked = true
        receiver = null

        handleListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    private fun addStyle() {
        UserManager.getUser()
    }

    private fun getNearbyPeople(currentLocation: LatLng) {
        val request = listRequest
        // The reply is dropped if a chip change bumped listRequest after the request started, so a
        // slow nearby reply cannot replace the newly chosen list.
        fb.getNearbyPeople(currentLocation) { peopleInArea ->
            if (request != listRequest) return@getNearbyPeople
            setupPeopleList(peopleInArea)
            this@PeopleActivity.people = peopleInArea
        }
    }

    private fun getPeople() {
        val starting = 0L

        val request = listRequest
        // Same stale-reply guard as the nearby load, for the all-people list.
        fb.getAllPeople(starting) { people ->
            if (request != listRequest) return@getAllPeople
            this@PeopleActivity.setupPeopleList(people)
            this@PeopleActivity.people = people
        }
    }

    private fun getContacts(){
        val request = listRequest
        // Same stale-reply guard, for the contacts list loaded at startup and on the contacts
        // chip.
        fb.getAllContacts { people ->
            if (request != listRequest) return@getAllContacts
            Log.d("FBPEOPLE", people.size.toString())
            this@PeopleActivity.setupPeopleList(people)
            this@PeopleActivity.people = people
        }
    }

    private fun handleListeners() {
        findViewById<Button>(R.id.people_back_btn).setOnClickListener {
            finish()
        }

        // Pays the selected person another amount; with no one selected nothing happens.
        findViewById<Button>(R.id.people_startpayment_btn).setOnClickListener {
            receiver?.let { startActivity(Intent(this, PayActivity::class.java).putExtra("person", it as Parcelable)) }
        }

        // Any chip change clears the selection and hides the payment and contact buttons before
        // loading the new source.
        findViewById<ChipGroup>(R.id.people_selection_cg).setOnCheckedChangeListener { chip_group, checkedID ->
            receiver = null
            // Invalidates every load still in flight, including a pending server search.
            listRequest++
            findViewById<Button>(R.id.people_startpayment_btn).visibility = View.GONE
            findViewById<Button>(R.id.people_startpayment_btn).text = "Select User"
            findViewById<TextView>(R.id.people_contactaction_btn).visibility = View.GONE
            findViewById<TextView>(R.id.people_contactaction_btn).text = ""
            // Each branch empties the grid first, so the old source is not shown while the new one
            // loads.
            if (checkedID == findViewById<Chip>(R.id.people_selection_contact).id) {
                setupPeopleList(listOf<Person>())
                getContacts()
            }else if(checkedID == findViewById<Chip>(R.id.people_selection_search).id){
                setupPeopleList(listOf<Person>())
                getPeople()
            }else if(checkedID == findViewById<Chip>(R.id.people_selection_nearby).id){
                setupPeopleList(listOf<Person>())
                // Nearby needs the location fetched in onCreate; without it the grid stays empty
                // and no request is made.
                if(location != null) {
                    getNearbyPeople(LatLng(location!!.latitude, location!!.longitude))
                }else{
                    setupPeopleList(listOf<Person>())
                }
            }
            // An id matching no chip, such as no chip checked, only resets the selection and loads
            // nothing.
            Log.d("CHIP", checkedID.toString())
        }

        findViewById<TextView>(R.id.people_search_btn).setOnClickListener {
            // The term is lowercased with the ROOT locale so the result does not depend on the
            // device language.
            val searchTerm = findViewById<EditText>(R.id.people_search_et).text.toString().toLowerCase(Locale.ROOT)
            // In search mode the term goes to the server; the result is shown but not stored in
            // people.
            if(findViewById<ChipGroup>(R.id.people_selection_cg).checkedChipId == findViewById<Chip>(R.id.people_selection_search).id){
                val request = listRequest
                // Uses the same listRequest guard as the list loads, so a chip change cancels a
                // pending search result.
                fb.getSearchedPeople(searchTerm) {
                    if (request != listRequest) return@getSearchedPeople
                    setupPeopleList(it)
                }
            }else{
                // Other modes filter the in-memory list without a request; e.g. the term "an"
                // keeps "Dan" and "ANNA", since contains ignores case.
                val filteredPeople = ArrayList<Person>()
                // people holds the last contacts, search or nearby result.
                for (person in people) {
                    if (person.nickName.contains(searchTerm, true)) {
                        filteredPeople.add(person)
                    }
                }
                setupPeopleList(filteredPeople)
            }
        }
    }

    internal fun setupPeopleList(peopleInArea: List<Person>) {
        // Wraps a copy of the given list, so the adapter does not share the caller's list object.
        adapter = PeopleList(ArrayList(peopleInArea))
        findViewById<RecyclerView>(R.id.people_list).adapter = adapter
        findViewById<RecyclerView>(R.id.people_list).adapter?.notifyDataSetChanged()

        // Tapping the grid area itself, not an item, turns its background white.
        findViewById<RecyclerView>(R.id.people_list).setOnClickListener {
            findViewById<RecyclerView>(R.id.people_list).setBackgroundColor(
                Color.parseColor(
                    "#ffffff"
                )
            )
        }

        // After any list load, tapping a person opens the quick tip sheet and offers the start
        // payment button for that person.
        adapter.setOnItemClick { person ->
            Log.d("Person", person.nickName)
            receiver = person
            findViewById<Button>(R.id.people_startpayment_btn).text = "Send Nano To " + person.nickName
            findViewById<Button>(R.id.people_startpayment_btn).visibility = View.VISIBLE
            showBottomBanner(person)
        }
    }

    private fun showBottomBanner(person: Person) {
        // Without a loaded user there is no base value, so no sheet opens.
        val user = UserManager.getUser()
        if (user != null) {

            val sheetView = layoutInflater.inflate(R.layout.fragment_bottom_quicktip, null)

            val baseQuicktipValue = user.quickTipBaseValue

            // Labels are the base value times 1, 2.5, 5, 7.5 and 10, rounded to two decimals; e.g.
            // a base of 0.1 gives 0.1, 0.25, 0.5, 0.75 and 1.0.
            sheetView.findViewById<TextView>(R.id.quicktip_minamount_btn).text =
                round(baseQuicktipValue, 2).toString()
            sheetView.findViewById<TextView>(R.id.quicktip_minmed_btn).text =
                round(baseQuicktipValue * 2.5, 2).toString()
            sheetView.findViewById<TextView>(R.id.quicktip_medamount_btn).text =
                round(baseQuicktipValue * 5, 2).toString()
            sheetView.findViewById<TextView>(R.id.quicktip_medmax_btn).text =
                round(baseQuicktipValue * 7.5, 2).toString()
            sheetView.findViewById<TextView>(R.id.quicktip_maxamount_btn).text =
                round(baseQuicktipValue * 10, 2).toString()
            // A new dialog is built each time, including when a result popup reopens the sheet.
            bottomSheetDialog = BottomSheetDialog(this)
            bottomSheetDialog.setContentView(sheetView)
            bottomSheetDialog.show()
            // Set after show, since the dialog's window is used only once the dialog is shown.
            bottomSheetDialog.window?.setDimAmount(0.25f)
            // Closes the sheet and lets PayActivity take a free amount for this person.
            bottomSheetDialog.findViewById<TextView>(R.id.quicktip_otheramount_btn)!!.setOnClickListener {
                bottomSheetDialog.dismiss()
                var intent = Intent(this, PayActivity::class.java)
                intent.putExtra("person", person as Parcelable)
                startActivity(intent)
            }
            // Opens ContactActivity for this person and leaves the sheet open behind it.
            bottomSheetDialog.findViewById<TextView>(R.id.quicktip_contactaction_btn)!!.setOnClickListener {
                var intent = Intent(this, ContactActivity::class.java)
                intent.putExtra("person", person as Parcelable)
                startActivity(intent)
            }
            // Each preset recomputes the same rounded amount as its label and passes it on as
            // text.
            bottomSheetDialog.findViewById<TextView>(R.id.quicktip_minamount_btn)!!.setOnClickListener {
                confirmQuickPopup(round(baseQuicktipValue, 2).toString(), person)
            }
            bottomSheetDialog.findViewById<TextView>(R.id.quicktip_minmed_btn)!!.setOnClickListener {
                confirmQuickPopup(round(baseQuicktipValue * 2.5, 2).toString(), person)
            }
            bottomSheetDialog.findViewById<TextView>(R.id.quicktip_medamount_btn)!!.setOnClickListener {
                confirmQuickPopup(round(baseQuicktipValue * 5.0, 2).toString(), person)
            }
            bottomSheetDialog.findViewById<TextView>(R.id.quicktip_medmax_btn)!!.setOnClickListener {
                confirmQuickPopup(round(baseQuicktipValue * 7.5, 2).toString(), person)
            }
            bottomSheetDialog.findViewById<TextView>(R.id.quicktip_maxamount_btn)!!.setOnClickListener {
                confirmQuickPopup(round(baseQuicktipValue * 10.0, 2).toString(), person)
            }
        }

    }


        /**
         * Asks the user to confirm a preset tip and enter an optional message. It dims the whole
         * window, shows a centered popup with the keyboard raised, and on confirm hands the
         * amount, message and person to sendQuickTip. Dismissing the popup in any way removes the
         * dim.
         */
        fun confirmQuickPopup(amount: String, receiver: Person) {
            bottomSheetDialog.dismiss()


            // The dim goes on the decor view's root so it covers the whole window, not just the
            // activity layout.
            val windowContentView = window.decorView.rootView as ViewGroup
            windowContentView.let { it1 -> applyDim(it1, 0.5f) }
            val popupView: View = layoutInflater.inflate(R.layout.popup_sendquicktip, null)
            val pw = PopupWindow(popupView)
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val height = displayMetrics.heightPixels
            // 85 percent of the screen width, e.g. 1080 pixels gives 918.
            val width = (displayMetrics.widthPixels * 0.85).toInt()
            pw.width = width
            // Runs on every dismissal, confirm, close or an outside tap, so the dim never stays
            // behind.
            pw.setOnDismissListener {
                windowContentView.let { it1 -> clearDim(it1) }
            }


            //TEXT VIEW RENDERING
            popupView.findViewById<TextView>(R.id.quicktippopup_description).text =
                "Do you want to send " + amount + " Nano to " + receiver.nickName + "? Enter an optional message to go with your Quicktip"

            //BUTTON LISTENERS
            popupView.findViewById<EditText>(R.id.quicktippoup_et).requestFocus()
            // Requests the keyboard at once, since the message field is focused.
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(
                popupView.findViewById<EditText>(R.id.quicktippoup_et),
                InputMethodManager.SHOW_IMPLICIT
            )


            popupView.findViewById<Button>(R.id.quicktippopup_confirm_btn)
                .setOnClickListener {
                    // An empty message is sent as an empty string.
                    val message = popupView.findViewById<EditText>(R.id.quicktippoup_et).text ?: ""
                    // The keyboard is hidden while the field still has its window, before the
                    // popup closes.
                    hideKeyboard(popupView.findViewById<EditText>(R.id.quicktippoup_et))
                    pw.dismiss()
                    // Called after dismissal, so the dim is already gone when the send spinner
                    // appears.
                    sendQuickTip(amount, message.toString(), receiver)
                }

            popupView.findViewById<Button>(R.id.quicktippopup_close_btn)
                .setOnClickListener {
                    pw.dismiss()
                }

            // Set an elevation value for popup window
            // Call requires API level 21
            pw.run {
                isOutsideTouchable = true
                isFocusable = true
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // Elevation is set only on API 21 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    elevation = 10.0F
                }

                // Slide transitions are set only on API 23 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    enterTransition = Slide(Gravity.TOP)
                    exitTransition = Slide(Gravity.RIGHT)
                }
            }

            TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.people_activity))
            pw.height = LinearLayout.LayoutParams.WRAP_CONTENT
            // Shifted 200 pixels above center.
            pw.showAtLocation(findViewById<View>(R.id.people_activity), Gravity.CENTER, 0, -200)

        }


        /**
         * Reports a tip's result in a dimmed, centered popup. Success and failure both offer a
         * button that reopens the tip sheet for the same person, and a second button that only
         * closes the popup.
         */
        fun displayTransactionPopup(
            transactionSent: Boolean,
            person: Person,
            amount: Double,
            error: String
        ) {


            val windowContentView = window.decorView.rootView as ViewGroup
            windowContentView.let { it1 -> applyDim(it1, 0.5f) }
            val popupView: View = layoutInflater.inflate(R.layout.popup_standard, null)
            val pw = PopupWindow(popupView)
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val height = displayMetrics.heightPixels
            val width = (displayMetrics.widthPixels * 0.85).toInt()
            pw.width = width
            pw.setOnDismissListener {
                windowContentView.let { it1 -> clearDim(it1) }
                }

            // The standard close button is hidden; the secondary button closes the popup instead.
            popupView.findViewById<Button>(R.id.standardpopup_close_btn).visibility = View.GONE
            if (transactionSent) {

                //TEXT VIEW RENDERING
                popupView.findViewById<TextView>(R.id.standardpopup_header).text =
                    "Quicktip Sent!"
                popupView.findViewById<TextView>(R.id.standardpopup_description).text =
                    "You have successfully sent " + amount + " Nano to " + person.nickName
                popupView.findViewById<Button>(R.id.standardpopup_action_btn).text =
                    "Another QuickTip"

                //BUTTON LISTENERS
                popupView.findViewById<Button>(R.id.standardpopup_action_btn)
                    .setOnClickListener {
                        // Closes this popup and reopens the preset sheet for another tip to the
                        // same person.
                        pw.dismiss()
                        showBottomBanner(person)
                    }

                popupView.findViewById<Button>(R.id.standardpopup_secondary_btn).visibility =
                    View.VISIBLE
                popupView.findViewById<Button>(R.id.standardpopup_secondary_btn).text =
                    "Close"

                popupView.findViewById<Button>(R.id.standardpopup_secondary_btn)
                    .setOnClickListener {
                        pw.dismiss()
                    }
                //END BUTTON LISTENERS
            } else {
                //TEXT VIEW RENDERING
                popupView.findViewById<TextView>(R.id.standardpopup_header).text =
                    "Quicktip Failed!"
                popupView.findViewById<TextView>(R.id.standardpopup_description).text =
                    "Quicktip failed with error: " + error
                popupView.findViewById<Button>(R.id.standardpopup_action_btn).text = "Try Again"

                //BUTTON LISTENERS
                popupView.findViewById<Button>(R.id.standardpopup_action_btn)
                    .setOnClickListener {
                        // Retrying starts again from the preset sheet rather than resending the
                        // same amount.
                        pw.dismiss()
                        showBottomBanner(person)
                    }

                popupView.findViewById<Button>(R.id.standardpopup_secondary_btn).visibility =
                    View.VISIBLE
                popupView.findViewById<Button>(R.id.standardpopup_secondary_btn).text =
                    "Cancel"

                popupView.findViewById<Button>(R.id.standardpopup_secondary_btn)
                    .setOnClickListener {
                        pw.dismiss()
                    }
                //END BUTTON LISTENERS
            }
            // Set an elevation value for popup window
            // Call requires API level 21
            pw.run {
                isOutsideTouchable = true
                isFocusable = true
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    elevation = 10.0F
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    enterTransition = Slide(Gravity.TOP)
                    exitTransition = Slide(Gravity.RIGHT)
                }
            }

            TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.people_activity))
            pw.height = LinearLayout.LayoutParams.WRAP_CONTENT
            pw.showAtLocation(findViewById<View>(R.id.people_activity), Gravity.CENTER, 0, 0)
        }


        /**
         * Sends a confirmed tip. It needs a loaded user and a stored seed, skips amounts below
         * 0.0001 Nano, and asks for authentication. It then blocks touches while TransactionHelper
         * sends from the user's account with the key derived at index 0 of the seed. On success it
         * shows the result popup and writes a Transaction and an Activity to Firebase; on failure
         * it shows the returned error.
         */
        fun sendQuickTip(amount: String, message: String, person: Person) {
            val user = UserManager.getUser()
            if (user != null) {
                // With no seed nothing happens and no popup is shown.
                val seed = WeNanoApp.sPrefs.getSeed()
                if (seed != null) {
                    val decimalAmount: BigDecimal
                    // Parses the preset text as a Nano amount into a BigDecimal.
                    decimalAmount = NanoAmount.ofNano(amount).toNano()
                    // E.g. "0.00005" ends here silently, before authentication.
                    if (decimalAmount < BigDecimal("0.0001")) {
                        return
                    }

                    // If authentication fails, nothing is shown and nothing is sent.
                    authenticationHelper.beginQuicktipAuthentication { authenticated ->
                        if (authenticated) {
                            val loadingSpinner = findViewById<ProgressBar>(R.id.people_spinner)
                            // Blocks all window touches while the send runs, so no second tip can
                            // start.
                            window.setFlags(
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            )
                            loadingSpinner.visibility = View.VISIBLE

                            transactionHelper.send(
                                user.accountID,
                                person.account,
                                decimalAmount,
                                NanoKeys.createPrivateKey(seed, 0)
                            ) { response ->
                                loadingSpinner.visibility = View.GONE
                                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                                val doubleAmount = decimalAmount.toDouble()
                                if (response.sent) {
                                    displayTransactionPopup(true, person, doubleAmount, "")
                                    // Divisor that turns milliseconds into whole seconds: 12345678
                                    // ms becomes 12345.0.
                                    val id=1000L;
                                    val txHash = response.hash

                                    val transaction = Transaction(
                                        user.accountID,
                                        txHash,
                                        false,
                                        true,
                                        user.accountID,
                                        person.account,
                                        user.nickName,
                                        person.nickName,
                                        doubleAmount,
                                        message,
                                        (System.currentTimeMillis() / id).toDouble(),
                                        "",
                                        "send",
                                        "transaction",
                                        false
                                    )
                                    // The activity id joins the transaction hash and the sender's
                                    // account.
                                    val activity = Activity(
                                        txHash + user.accountID,
                                        "",
                                        user.accountID,
                                        "transaction",
                                        user.accountID,
                                        person.account,
                                        "Sent Quicktip to " + person.nickName,
                                        message,
                                        "-" + doubleAmount + " Nano",
                                        (System.currentTimeMillis() / id).toDouble(),
                                        false,
                                        false,
                                        true,
                                        "Sent " + doubleAmount + " Nano to " + person.nickName,
                                        "",
                                        ""
                                    )
                                    // Records are written only when the send reports success.
                                    fb.addTransactionToDB(transaction)
                                    fb.addActivityToDB(activity)


                                }else{
                                    displayTransactionPopup(false, person, doubleAmount, response.error)
                                }
                            }


                        }

                    }
                }
            }
        }

        /**
         * Darkens the given view group with a black drawable in its overlay; e.g. 0.5 gives alpha
         * 127, because toInt truncates 127.5.
         */
        fun applyDim(parent: ViewGroup, dimAmount: Float) {
            val dim: Drawable = ColorDrawable(Color.BLACK)
            // Bounds use the parent's size at call time.
            dim.setBounds(0, 0, parent.width, parent.height)
            dim.alpha = (255 * dimAmount).toInt()
            val overlay = parent.overlay
            overlay.add(dim)
        }

        /**
         * Clears every drawable in the overlay, not only the one applyDim added.
         */
        fun clearDim(parent: ViewGroup) {
            val overlay: ViewGroupOverlay = parent.overlay
            overlay.clear()
        }

        fun hideKeyboard(view: View) {
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Uses the given view's window token, so the view must still be attached.
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        /**
         * Rounds to the given number of decimals by scaling by ten to that power. Math.rint rounds
         * halves to even: round(0.125, 2) scales to 12.5, rint gives 12.0, and the result is 0.12.
         */
        fun round(value: Double, decimals: Int): Double {
            var value = value
            var multiplier = 1.0
            for (i in 0 until decimals) {
                multiplier *= 10
            }
            value = value * multiplier
            return Math.rint(value) / multiplier
        }
    }
