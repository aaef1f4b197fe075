/*
 * Shows a one-to-one chat with another account and lets the user send it text messages and Nano
 * payments. onCreate reads the Person and an optional PrivateChat from the launch intent and wires
 * the list and click handlers; onStart and onRestart call updateStyle, which registers Firestore
 * listeners that refill the message list and re-check contact status. Text input is shown only
 * when the other account is a contact and the relation is mutual, as checkContactStatus decides. A
 * payment runs from the popup through a balance query and sendToPerson to authentication and
 * TransactionHelper.send, then records a transaction, an activity entry and a chat message.
 * WeNanoApp.currentPrivateChat holds the open chat's account: it is set in onStart, onRestart and
 * onResume and cleared in onPause, onStop and onDestroy.
 */
package com.obneren.WeNanoLight

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.InputType
import android.transition.Slide
import android.transition.TransitionManager
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.rotilho.jnano.commons.NanoKeys
import com.squareup.picasso.Picasso
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.AuthenticationHelper
import com.obneren.WeNanoLight.Helpers.RPCApiHelper
import com.obneren.WeNanoLight.Helpers.TransactionHelper
import com.obneren.WeNanoLight.Helpers.addKeyboardToggleListener
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.PrivateChat
import com.obneren.WeNanoLight.Models.ServerRequest
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.Transaction
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.ViewComponents.PrivatemessagesList

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID

/**
 * Also implements Parcelable: writeToParcel writes person then privateChat, and the parcel
 * constructor must read them back in that same order.
 */
class PrivateChatActivity() : AppCompatActivity(), Parcelable {
    /**
     * Kept as a field so the message listener and the keyboard toggle can both scroll to the last
     * message.
     */
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * The other side of the chat, set from the "person" intent extra in onCreate; reading it
     * before that throws.
     */
    lateinit var person: Person
    /**
     * Every Firestore read, write and listener in this screen goes through this helper.
     */
    val fb: FirebaseHelper = FirebaseHelper()
    private val authenticationHelper = AuthenticationHelper(this, this)
    /**
     * Used only to fetch the account balance before a payment is sent.
     */
    val nodeRequest = RPCApiHelper(this)
    /**
     * Builds and submits the send for sendToPerson.
     */
    val transactionHelper = TransactionHelper(this)
    private val serverRequest = ServerRequest(this)
    private val RPCHelper = RPCApiHelper(this)
    /**
     * Null when no chat record came with the intent; toggleMute creates one on first use, and
     * setRightNavBar treats null as unmuted.
     */
    private var privateChat : PrivateChat? = null
    /**
     * Registration from listenForMutualContact, removed in onStop.
     */
    private var contactListener : ListenerRegistration? = null
    private lateinit var adapter: PrivatemessagesList
    /**
     * Replaced by a new list on each snapshot rather than edited in place, so the adapter is
     * rebuilt around it each time.
     */
    private var spotMessages: ArrayList<SpotMessage> = ArrayList<SpotMessage>()
    private var spotMessageListener: ListenerRegistration? = null

    /**
     * Application context used to look up the mute icons by drawable name.
     */
    private val c: Context = WeNanoApp.instance.applicationContext
    private var auth: FirebaseAuth? = null

    /**
     * Reads in the order writeToParcel writes; both values are asserted non-null.
     */
    constructor(parcel: Parcel) : this() {
        person = parcel.readParcelable(Person::class.java.classLoader)!!
        privateChat = parcel.readParcelable(PrivateChat::class.java.classLoader)!!
    }

    /**
     * Parcelable creator that rebuilds the activity object through the parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<PrivateChatActivity> {
        override fun createFromParcel(parcel: Parcel): PrivateChatActivity {
            return PrivateChatActivity(parcel)
        }

        override fun newArray(size: Int): Array<PrivateChatActivity?> {
            return arrayOfNulls(size)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privatechat)
        // Keeps the keyboard closed when the screen opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        auth = FirebaseAuth.getInstance()
        // The "person" extra is required; "privateChat" may be absent and stays null.
        person = intent.getParcelableExtra("person")!!
        privateChat = intent.getParcelableExtra("privateChat")
        linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.privatechat_messagelist).layoutManager = linearLayoutManager
        // The adapter starts on the empty list; listenToPrivateMessages swaps in a new one once
        // data arrives.
        adapter = PrivatemessagesList(spotMessages)
        findViewById<RecyclerView>(R.id.privatechat_messagelist).adapter = adapter
        // While the keyboard is open the bottom button bar and info label are removed to make
        // room, and the list jumps to the last message.
        addKeyboardToggleListener(this) { isOpen ->
            linearLayoutManager.scrollToPosition(spotMessages.size - 1)
            findViewById<View>(R.id.privatechat_bottom_btn_regular).visibility = if (isOpen) View.GONE else View.VISIBLE
            findViewById<TextView>(R.id.privatechat_infolabel).visibility = if (isOpen) View.GONE else View.VISIBLE
        }

        // Only views and click handlers are set up here; the Firestore listeners are registered
        // later through updateStyle in onStart.
        addStyle()
        handleListeners()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the message listener on destroy as well as in onStop, and clears the
        // current-chat marker.
        if (spotMessageListener != null) spotMessageListener?.remove()
        WeNanoApp.currentPrivateChat = null
    }

    override fun onStart() {
        super.onStart()
        // Listeners are registered each time the screen becomes visible, pairing with the removals
        // in onStop.
        updateStyle()
        WeNanoApp.currentPrivateChat = person.account
    }

    override fun onRestart() {
        super.onRestart()
        // After a restart both onRestart and onStart call updateStyle; the listener callbacks keep
        // only the newest registration.
        updateStyle()
        WeNanoApp.currentPrivateChat = person.account
    }

    override fun onResume() {
        super.onResume()
        WeNanoApp.currentPrivateChat = person.account
    }

    override fun onPause() {
        super.onPause()
        // Cleared whenever the screen leaves the foreground, so the open-chat marker matches only
        // a resumed chat.
        WeNanoApp.currentPrivateChat = null
    }

    override fun onStop() {
        super.onStop()
        // Both listeners stop while the screen is not visible and are registered again by the next
        // onStart.
        if (spotMessageListener != null) spotMessageListener?.remove()
        if (contactListener != null) contactListener?.remove()
        WeNanoApp.currentPrivateChat = null
    }
    private fun addStyle() {


        // The send action makes the keyboard's action key reach the editor listener with
        // IME_ACTION_SEND.
        findViewById<EditText>(R.id.privatechat_message_et).setImeOptions(EditorInfo.IME_ACTION_SEND)
        // Setting the raw input type keeps multi-line wrapping and sentence caps while the IME
        // still shows the send action.
        findViewById<EditText>(R.id.privatechat_message_et).setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Sets the mute icon to match privateChat's current muted flag.
        setRightNavBar()



        findViewById<TextView>(R.id.privatechat_header).text = person.nickName.toString()
        // Input starts visible; checkContactStatus hides it once its query shows the contact is
        // not mutual.
        findViewById<EditText>(R.id.privatechat_message_et).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.privatechat_sendmessage_btn).visibility = View.VISIBLE

        findViewById<TextView>(R.id.privatechat_infolabel).visibility = View.VISIBLE

    }

    /**
     * Registers the message and mutual-contact listeners and runs one contact check straight away.
     */
    fun updateStyle() {
        listenToPrivateMessages()
        listenForMutualContact()
        checkContactStatus()
    }

    /**
     * Wires the close, mute, send, contact add/remove, profile and pay buttons; call once after
     * setContentView.
     */
    fun handleListeners() {
        findViewById<Button>(R.id.privatechat_close_btn).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.privatechat_notification_btn).setOnClickListener {
            toggleMute()
        }
        findViewById<ImageView>(R.id.privatechat_sendmessage_btn).setOnClickListener {
            sendBasicMessage()
        }
        // Returns true for every action so the event is consumed, but only IME_ACTION_SEND sends.
        findViewById<EditText>(R.id.privatechat_message_et).setOnEditorActionListener { v, actionId, event ->

            when (actionId) {
                EditorInfo.IME_ACTION_SEND -> sendBasicMessage()
            }
            true
        }
        // The bottom bar flips to "remove" at once, without waiting for the write; whether text
        // input opens is left to checkContactStatus.
        findViewById<ImageView>(R.id.privatechat_bottom_contactadd_btn).setOnClickListener {
            fb.addContactToUser(person.account)
            findViewById<ImageView>(R.id.privatechat_bottom_contactadd_btn).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.privatechat_bottom_contactadd_text).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.privatechat_bottom_contactremove_btn).visibility = View.VISIBLE
            findViewById<TextView>(R.id.privatechat_bottom_contactremove_text).visibility = View.VISIBLE
        }
        // Mirror of the add handler: removes the contact and flips the bar back to "add" without
        // waiting.
        findViewById<ImageView>(R.id.privatechat_bottom_contactremove_btn).setOnClickListener {
            fb.removeContactToUser(person.account)
            findViewById<ImageView>(R.id.privatechat_bottom_contactadd_btn).visibility = View.VISIBLE
            findViewById<TextView>(R.id.privatechat_bottom_contactadd_text).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.privatechat_bottom_contactremove_btn).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.privatechat_bottom_contactremove_text).visibility = View.INVISIBLE
        }
        // Opens the contact's profile, passing the same Person.
        findViewById<ImageView>(R.id.privatechat_bottom_profile_btn).setOnClickListener {
            val intent : Intent = Intent(this, ContactActivity::class.java)
            intent.putExtra("person", person)
            startActivity(intent)
        }
        // Opens the payment popup for this chat's person.
        findViewById<ImageView>(R.id.privatechat_bottom_send_btn).setOnClickListener{
            openSendMoneyPopup(person)
        }
    }

    /**
     * INVISIBLE keeps the input's layout space; the info label is shown while input is hidden and
     * removed with GONE when it is shown.
     */
    fun hideTextInput(hide: Boolean) {
        if (hide) {
            findViewById<EditText>(R.id.privatechat_message_et).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.privatechat_sendmessage_btn).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.privatechat_infolabel).visibility = View.VISIBLE
        } else {
            findViewById<EditText>(R.id.privatechat_message_et).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.privatechat_sendmessage_btn).visibility = View.VISIBLE
            findViewById<TextView>(R.id.privatechat_infolabel).visibility = View.GONE
        }
    }

    /**
     * Each callback stores the newest registration and removes a different earlier one, so only
     * one stays active; the mutual flag passed in is ignored and checkContactStatus queries again.
     */
    fun listenForMutualContact() {
        fb.listenForMutualContact(person.account) { mutual, listener ->
            if (contactListener !== listener) contactListener?.remove()
            contactListener = listener
            checkContactStatus()
        }
    }

    /**
     * Two steps: first whether the person is in the user's contacts, and only if so whether the
     * relation is mutual. Example: a contact who has not added the user back gets the remove
     * button, hidden input and the "not mutual" label.
     */
    fun checkContactStatus() {
        fb.checkIfIsContact(person.account) { result ->
            if (result) {
                findViewById<ImageView>(R.id.privatechat_bottom_contactadd_btn).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.privatechat_bottom_contactadd_text).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.privatechat_bottom_contactremove_btn).visibility = View.VISIBLE
                findViewById<TextView>(R.id.privatechat_bottom_contactremove_text).visibility = View.VISIBLE
                fb.contactIsMutual(person.account) { it ->
                    hideTextInput(!it)
                    if (!it) {
                        findViewById<TextView>(R.id.privatechat_infolabel).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.privatechat_infolabel).text = "You are not mutual contacts and can not have private chats"
                    } else {
                        findViewById<TextView>(R.id.privatechat_infolabel).text = "You are mutual contacts"
                        findViewById<TextView>(R.id.privatechat_infolabel).visibility = View.GONE
                    }
                }

            } else {
                // Not a contact at all: input hidden, label shown and the add button offered.
                hideTextInput(true)
                findViewById<TextView>(R.id.privatechat_infolabel).visibility = View.VISIBLE
                findViewById<TextView>(R.id.privatechat_infolabel).text = "You are not mutual contacts and can not have private chats"
                findViewById<ImageView>(R.id.privatechat_bottom_contactadd_btn).visibility = View.VISIBLE
                findViewById<TextView>(R.id.privatechat_bottom_contactadd_text).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.privatechat_bottom_contactremove_btn).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.privatechat_bottom_contactremove_text).visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Does nothing without a logged-in user or with empty text.
     */
    fun sendBasicMessage() {
        UserManager.user?.let {
            val message = findViewById<EditText>(R.id.privatechat_message_et).text.toString()
            if (message != "" && message.length > 0) {
                // A random UUID serves as the message id.
                val hash = UUID.randomUUID().toString()
                // Sender is the user's account, receiver is this chat's person and the time is in
                // seconds as a Double; amount 0.0 and an empty transaction hash mark it as text,
                // unlike the payment message built in sendToPerson.
                val spotMessage = SpotMessage(
                        hash,
                        "",
                        it.accountID,
                        false,
                        false,
                        false,
                        message,
                        false,
                        false,
                        "",
                        "",
                        false,
                        "",
                        false,
                        false,
                        it.accountID,
                        it.person.nickName,
                        0.0,
                        "",
                        person.account,
                        person.nickName,
                        System.currentTimeMillis() / 1000.0,
                        false,
                        false,
                        false,
                        "",
                        "",
                        "",
                        "")
                // The same message is written through three helpers; unlike the payment message,
                // this one also goes through addPrivateChatAll.
                fb.addPrivateChatMessage(spotMessage)
                fb.addPrivateChatAll(spotMessage)
                fb.addPrivateChatReceiverMessage(spotMessage)
                // The field is cleared right after the writes are queued, without waiting for them
                // to finish.
                findViewById<EditText>(R.id.privatechat_message_et).text = Editable.Factory.getInstance().newEditable("")
            }
        }
    }

    /**
     * Each snapshot brings the registration and the whole list, not a diff.
     */
    private fun listenToPrivateMessages() {
        fb.listenToPrivateChats(person) {it, list ->
            Log.d("FBACT", list.size.toString())
            if (spotMessageListener !== it) spotMessageListener?.remove()
            spotMessageListener = it
            // Sorted ascending by timeSent so the newest message is last, which the scroll below
            // relies on.
            spotMessages = ArrayList(list.sortedBy { it.timeSent })
            Log.d("FBACT", spotMessages.size.toString())
            // A new adapter is needed because spotMessages is now a different ArrayList and the
            // old adapter still holds the previous one.
            adapter = PrivatemessagesList(spotMessages)
            findViewById<RecyclerView>(R.id.privatechat_messagelist).adapter = adapter
            findViewById<RecyclerView>(R.id.privatechat_messagelist).adapter?.notifyDataSetChanged()
            linearLayoutManager.scrollToPosition(spotMessages.size - 1)
        }
    }

    /**
     * A chat that has no document yet gets its initial one first. The negated value is written to
     * the database first, then the local copy is flipped to match.
     */
    fun toggleMute() {
        if (privateChat == null) { fb.addInitialPrivateChat(person); privateChat = PrivateChat(person.account, person.nickName, "", 0.0, "", false) }
        fb.updateMutePrivateChat(person, !privateChat?.muted!!)
        privateChat?.muted = !privateChat?.muted!!
        setRightNavBar()
    }

    /**
     * Picks the icon by drawable name; a null chat shows the unmuted icon.
     */
    fun setRightNavBar() {
        if (privateChat != null) {
            if (privateChat?.muted!!) {
                val mute_id = c.getResources().getIdentifier("mute_btn", "drawable", c.getPackageName())
                findViewById<ImageView>(R.id.privatechat_notification_btn).setImageResource(mute_id)
            } else {
                val mute_id = c.getResources().getIdentifier("unmute_btn", "drawable", c.getPackageName())
                findViewById<ImageView>(R.id.privatechat_notification_btn).setImageResource(mute_id)
            }
        } else {
            val mute_id = c.getResources().getIdentifier("unmute_btn", "drawable", c.getPackageName())
            findViewById<ImageView>(R.id.privatechat_notification_btn).setImageResource(mute_id)
        }
    }

    private fun hideKeyboard(view: View) {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Returns silently without a logged-in user or a stored seed. Example: 0.005 sets the "too
     * low" label and nothing is sent.
     */
    fun sendToPerson(amountNano: Double, message: String, person: Person) {
        UserManager.user?.let { user ->
            WeNanoApp.sPrefs.seed?.let { seed ->
                if (amountNano < 0.01) {
                    findViewById<TextView>(R.id.privatechat_infolabel).text = "Amount too low, minimum 0.01 Nano"
                    return
                }
                // The int@ label lets return@int leave only the authentication callback.
                authenticationHelper.beginAuthentication(int@ { success ->
                    if (!success) {
                        findViewById<TextView>(R.id.privatechat_infolabel).text = "Authentication failed"
                        return@int
                    }
                    Log.d("Amountbefore", amountNano.toString())
                    transactionHelper.send(
                            user.accountID,
                            person.account,
                            BigDecimal((amountNano).toString()).setScale(4, RoundingMode.DOWN),
                            NanoKeys.createPrivateKey(seed, 0)
                    ) { result ->
                        if (result.sent) {
                            // Stored with the send's hash and the amount as given.
                            val transaction = Transaction(
                                    user.accountID,
                                    result.hash,
                                    false,
                                    true,
                                    user.accountID,
                                    person.account,
                                    user.nickName,
                                    person.nickName,
                                    amountNano,
                                    message,
                                    System.currentTimeMillis() / 1000.0,
                                    "",
                                    "send",
                                    "transaction",
                                    false
                            )
                            // The id joins the block hash and the user's account; for 1.5 Nano the
                            // texts read "-1.5 Nano" and "Sent 1.5 Nano to" plus the nickname.
                            val activity = Activity(
                                    result.hash + user.accountID,
                                    "",
                                    user.accountID,
                                    "transaction",
                                    user.accountID,
                                    person.account,
                                    "Sent to " + person.nickName,
                                    message,
                                    "-" + amountNano + " Nano",
                                    System.currentTimeMillis() / 1000.0,
                                    false,
                                    false,
                                    true,
                                    "Sent " + amountNano + " Nano to " + person.nickName,
                                    "",
                                    ""
                            )
                            fb.addTransactionToDB(transaction)
                            fb.addActivityToDB(activity)

                            val hash = UUID.randomUUID().toString()
                            // Same layout as a text message but carries the amount and the send's
                            // hash.
                            val spotMessage = SpotMessage(
                                    hash,
                                    "",
                                    user.accountID,
                                    false,
                                    false,
                                    false,
                                    message,
                                    true,
                                    false,
                                    "",
                                    "",
                                    false,
                                    "",
                                    false,
                                    false,
                                    user.accountID,
                                    user.nickName,
                                    amountNano,
                                    result.hash,
                                    person.account,
                                    person.nickName,
                                    System.currentTimeMillis() / 1000.0,
                                    false,
                                    false,
                                    false,
                                    "",
                                    "",
                                    "",
                                    "")
                            // Written to the sender and receiver only, not through
                            // addPrivateChatAll.
                            fb.addPrivateChatMessage(spotMessage)
                            fb.addPrivateChatReceiverMessage(spotMessage)
                        } else {
                            // On failure only the info label changes; nothing is recorded.
                            findViewById<TextView>(R.id.privatechat_infolabel).text = "Send failed with error " + result.error
                        }
                    }
                })

            }
        }
    }

    /**
     * Dims the window, then shows the popup centred at 85% of screen width, e.g. 918 px on a 1080
     * px screen; dismissing clears the dim.
     */
    fun openSendMoneyPopup(person: Person) {
        val dimmedParent = window.decorView.rootView as ViewGroup
        applyDim(dimmedParent, 0.5f)
        val inflater = layoutInflater
        val popupView = inflater.inflate(R.layout.popup_send_money, null)
        val popupWindow = PopupWindow(popupView)
        val displayMetrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val width = (displayMetrics.widthPixels * 0.85).toInt()
        popupWindow.setWidth(width)
        popupWindow.setOnDismissListener {
            clearDim(dimmedParent)
        }

        val storage = Firebase.storage

        val storageReference = storage.reference

        // Uses a bundled avatar when asked to or when no uploaded image exists: the lowercase key
        // names a drawable, and an empty key falls back to the alien.
        if (person.useAvatar || person.imageSmall == "") {
            var context = WeNanoApp.instance.applicationContext

            val key = person.avatarKey.toLowerCase()

            val id = if (key=="")
                R.drawable.alien
            else
                context.resources.getIdentifier(key, "drawable", context.packageName)

            popupView.findViewById<ImageView>(R.id.popup_sendmoney_image).setImageResource(id)
        } else {
            // Otherwise the large image's download URL is fetched from Firebase Storage and
            // Picasso loads it when it arrives.
            val islandRef = storageReference.child(person.imageBig)
            islandRef.downloadUrl.addOnSuccessListener {
                Picasso.get().load(it).into(popupView.findViewById<ImageView>(R.id.popup_sendmoney_image))

            }
        }
        // The field is edited as a bare number: losing focus appends " Nano", gaining it strips
        // it, e.g. "2.5" shows as "2.5 Nano".
        popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).onFocusChangeListener = View.OnFocusChangeListener { view, b ->
            if (!b) {
                val _amount = popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).text.toString()
                popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText(_amount + " Nano")
            } else {
                var amount = popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).text.toString().removeSuffix(" Nano")
                popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText(amount)

            }
        }
        val amountEt = popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et)
        // Normalises leading input: "." becomes "0.", and a leading zero before a digit is dropped,
        // so "05.5" becomes "5.5". Each
        // setText fires this listener again, but the new text no longer matches, so it stops.
        // selectionIndex is the length before the rewrite, e.g. "." gives cursor 2.
        amountEt.doAfterTextChanged { text ->
            val selectionIndex = amountEt.text.length

            if (text.toString() == ".") {
                popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText("0.")
                popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setSelection(selectionIndex+1)
            }

            // "00" becomes "0"; "007" becomes "07", which refires the listener and then becomes
            // "7".
            if (text.toString().startsWith("00")) {
                popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText(text.toString().substring(1))
                popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setSelection(popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).text.length)
            }
            for (i in 1..10) {
                if (text.toString().startsWith("0" + i.toString())) {
                    popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText(text.toString().substring(1))
                    popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setSelection(popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).text.length)
                }
            }

        }
        // Fails with the field error when the text does not parse, for example when empty.
        popupView.findViewById<Button>(R.id.popup_sendmoney_send).setOnClickListener {
            UserManager.user?.let { user ->

                val amount = popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).text.toString().removeSuffix(" Nano")
                try {
                    amount.toDouble()
                } catch (ex: NumberFormatException) {
                    popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).error = "Amount has to be above 0.01 Nano"
                    return@setOnClickListener
                }
                // Example: 0.01234 becomes 123.4, rint gives 123, so 0.0123.
                val finalAmount = amount.toDouble().round(4)
                if (finalAmount < 0.01) {
                    popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).error = "Amount has to be above 0.01 Nano"
                    return@setOnClickListener
                }
                val message = popupView.findViewById<EditText>(R.id.popup_sendmoney_message_et).text.toString()
                // The balance is queried before sending; if the result is null or carries an
                // error, nothing happens and the popup stays open.
                nodeRequest.accountInfo(user.accountID) { result ->
                    if (result != null) {
                        if (result.error == "") {
                            // Example: a 1.0 balance with 2.5 requested shows "Balance too low";
                            // otherwise the popup closes and sendToPerson runs.
                            if (result.balanceNANO < finalAmount) {
                                popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).error = "Balance too low"
                            } else {
                                popupWindow.dismiss()
                                sendToPerson(finalAmount, message, person)
                            }
                        }
                    }
                }

            }
        }
        popupView.findViewById<Button>(R.id.popup_sendmoney_close_btn).setOnClickListener {
            popupWindow.dismiss()
        }

        // Outside taps dismiss the popup, and focusable lets its fields take keyboard input.
        popupWindow.setOutsideTouchable(true)
        popupWindow.setFocusable(true)
        // Transparent so only the inflated layout's own background shows.
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Elevation applies only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            popupWindow.setElevation(10.0f)
        }
        // Popup enter and exit transitions need API 23: slides in from the top, out to the right.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val slideIn = Slide()
            slideIn.slideEdge = Gravity.TOP
            val slideOut = Slide()
            slideOut.slideEdge = Gravity.RIGHT
            popupWindow.enterTransition = slideIn
            popupWindow.exitTransition = slideOut
        }
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.activity_privatechat))
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT)
        // Shown in the middle of the activity's root layout.
        popupWindow.showAtLocation(findViewById<ConstraintLayout>(R.id.activity_privatechat), Gravity.CENTER, 0, 0)

    }
    /**
     * Shows a dialog with one neutral button that just dismisses it.
     */
    fun standardPopup(title: String, message: String, buttonTitle: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setNeutralButton(buttonTitle) { dialog, which ->
            dialog.dismiss()
        }
        builder.show()
    }
    /**
     * Converts a dp value to pixels using the given context's display density, truncating the
     * result.
     */
    fun Int.toDp(context: Context): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), context.resources.displayMetrics).toInt()
    }

    /**
     * Builds 10^decimals by repeated multiplication, then rint rounds half to even. Example:
     * round(4) of 1.23456 gives 12345.6, then 12346, then 1.2346.
     */
    fun Double.round(decimals: Int): Double {
        var multiplier = 1.0
        for (i in 0 until decimals) { multiplier *= 10 }
        return Math.rint(this * multiplier) / multiplier
    }

    /**
     * Draws a black layer over the whole parent with alpha 255 × dimAmount, so 0.5 gives 127; as
     * an overlay it does not change layout.
     */
    fun applyDim(parent: ViewGroup, dimAmount: Float) {
        val dim = ColorDrawable(Color.BLACK)
        dim.setBounds(0, 0, parent.width, parent.height)
        dim.alpha = (255 * dimAmount).toInt()
        parent.overlay.add(dim)
    }
    /**
     * Clears the whole overlay, so any other overlay drawables on the parent go too.
     */
    fun clearDim(parent: ViewGroup) {
        parent.overlay.clear()
    }

    /**
     * Order must match the parcel constructor's reads.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(person, flags)
        parcel.writeParcelable(privateChat, flags)
    }

    /**
     * No file descriptors are written, so 0.
     */
    override fun describeContents(): Int {
        return 0
    }
}
