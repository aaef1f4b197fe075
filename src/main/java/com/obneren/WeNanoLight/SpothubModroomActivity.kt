/*
 * Runs the moderator room of one spot, with three panels picked by a chip group: the moderators'
 * chat, the subscriber list and the list of unmoderated reported messages. The spot, chat and
 * subscription arrive as intent extras. onCreate builds the lists and wires the buttons, and
 * addStyle loads subscribers and reports once. Each onStart then refreshes the header state and
 * reattaches the spot and mod chat listeners, and onStop removes them. Popups for users, reports,
 * administration and sending money dim the window through its overlay, which is cleared on
 * dismiss. Payments and edit logins first take the stored wallet seed and then go through
 * authentication or email sign-in callbacks.
 */
package com.obneren.WeNanoLight

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.Settings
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
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.libraries.maps.model.LatLng
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.google.firebase.storage.ktx.storage
import com.google.firebase.storage.ktx.storageMetadata
import com.rotilho.jnano.commons.NanoAccounts
import com.rotilho.jnano.commons.NanoHelper
import com.rotilho.jnano.commons.NanoKeys
import com.rotilho.jnano.commons.NanoSeeds
import com.squareup.picasso.Picasso
import com.obneren.WeNanoLight.Crypto.CryptHelper
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.AccountValidator
import com.obneren.WeNanoLight.Helpers.AuthenticationHelper
import com.obneren.WeNanoLight.Helpers.CommonHelper
import com.obneren.WeNanoLight.Helpers.RPCApiHelper
import com.obneren.WeNanoLight.Helpers.TransactionHelper
import com.obneren.WeNanoLight.Helpers.addKeyboardToggleListener
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.ServerRequest
import com.obneren.WeNanoLight.Models.SpotAnnotation
import com.obneren.WeNanoLight.Models.SpotChat
import com.obneren.WeNanoLight.Models.SpotChatSubscription
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.SpotReport
import com.obneren.WeNanoLight.Models.TwilioApiHelper
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.Models.spotSubscriber
import com.obneren.WeNanoLight.ViewComponents.SpotContentList
import com.obneren.WeNanoLight.ViewComponents.SpotUserList
import com.obneren.WeNanoLight.ViewComponents.SpotmessagesList
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * Both an Activity and a Parcelable. Only spotAnnotation, spotChat and spotChatSubscription cross
 * a parcel, in that order, through the parcel constructor and writeToParcel below. All other state
 * lives only in the running activity.
 */
class SpothubModroomActivity() : AppCompatActivity(), Parcelable {

    //Logic
    lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Holds the 5-column GridLayoutManager set in onCreate. A grid manager is a
     * LinearLayoutManager subclass, so the declared type fits.
     */
    private lateinit var spotuserLinearLayoutManager: LinearLayoutManager
    /**
     * Vertical list manager for the reported-message panel.
     */
    private lateinit var spotContentLinearLayoutManager: LinearLayoutManager
    /**
     * Mod chat adapter, built in onCreate over spotMessages. Row clicks go to SpotMessageHandler.
     */
    lateinit var adapter: SpotmessagesList
    var spotMessage: SpotMessage? = null
    /**
     * Copied into fromLocal of every message that sendBasicMessage builds. This class never sets
     * it to true itself.
     */
    var isLocal = false

    /**
     * Holds the gallery image decoded in onActivityResult until uploadBackground compresses and
     * uploads it.
     */
    private var bitMap: Bitmap? = null
    /**
     * Copied into fromTeleport of every sent message. Like isLocal, this class only reads it.
     */
    var isTeleported = false
    private var teleportPrice: Double? = null
    private var selectedPost: SpotMessage? = null
    /**
     * Single FirebaseHelper instance that every database read, write and listener in this activity
     * goes through.
     */
    val fb = FirebaseHelper()
    private lateinit var spotuserAdapter: SpotUserList
    private lateinit var spotContentAdapter: SpotContentList
    private lateinit var auth: FirebaseAuth
    private lateinit var firebaseStore: FirebaseStorage
    private var storageReference: StorageReference? = null
    /**
     * Built during field initialisation with this activity passed twice. sendDonation and
     * sendToPerson start authentication through it before any money moves.
     */
    private val authenticationHelper = AuthenticationHelper(this,this)
    /**
     * Request code passed to the gallery chooser. onActivityResult acts only on results that carry
     * this code.
     */
    private val PICK_IMAGE_REQUEST = 71
    val nodeRequest = RPCApiHelper(this)
    val transactionHelper = TransactionHelper(this)
    private val cryptoHelper = CryptHelper()
    private val twillio = TwilioApiHelper(this)
    /**
     * Used by updateStyle to run checkPendingServer for the spot on each refresh.
     */
    private val serverRequest = ServerRequest(this)
    private val RPCHelper = RPCApiHelper(this)
    /**
     * Set from the listenToSpot callback and removed in onStop. Because onStart calls listenToSpot
     * again, each visible period has its own registration.
     */
    private var spotListener: ListenerRegistration? = null
    /**
     * Removed in both onStop and onDestroy. The null-safe call makes removal a no-op when nothing
     * was registered.
     */
    var spotMessageListener: ListenerRegistration? = null
    private var bansListener: ListenerRegistration? = null
    private var rootLayout: ConstraintLayout? = null

    /**
     * Messages of the mod chat. The adapter was built over this list, so its contents drive what
     * the chat shows. prepareTipRandom also scans it for recent senders.
     */
    var spotMessages = ArrayList<SpotMessage>()
    /**
     * Subscribers shown in the user panel. Callbacks replace the whole list, so updateSpotUsers
     * builds a new adapter each time rather than notifying the old one.
     */
    var spotUsers = ArrayList<Person>()
    /**
     * Reports shown in the content panel. addStyle replaces it with only the unmoderated reports,
     * sorted.
     */
    var reportedMessages = ArrayList<SpotReport>()
    /**
     * Rebuilt from scratch on every prepareTipRandom call. It holds distinct account IDs of recent
     * senders other than the current user.
     */
    private var recentUsers = ArrayList<String>()
    /**
     * Account IDs of the spot's moderators, with the host's account always appended by
     * getModerators. The user and content popups read it to decide who may open the admin tools.
     */
    var moderators = ArrayList<String>()
    var isBanned = false
    private val c = WeNanoApp.instance.applicationContext
    /**
     * Set to true by prepareTipRandom when a random recipient was found, and to false when nobody
     * qualified.
     */
    private var willTipRandom = false
    /**
     * Reset to false by prepareTipRandom before a random tip popup opens.
     */
    private var willDonate = false

    //Firebase
    lateinit var spotAnnotation: SpotAnnotation
    private lateinit var spotChat: SpotChat
    /**
     * Optional, so a missing extra stays null here. The other two extras are asserted with !!.
     */
    private var spotChatSubscription: SpotChatSubscription? = null

    /**
     * Reads the three parcelables in the same order writeToParcel writes them. A different order
     * would read the wrong types. A null first or second value throws a NullPointerException at
     * the !!.
     */
    constructor(parcel: Parcel) : this() {
        spotAnnotation = parcel.readParcelable(SpotAnnotation::class.java.classLoader)!!
        spotChat = parcel.readParcelable(SpotChat::class.java.classLoader)!!
        spotChatSubscription = parcel.readParcelable(SpotChatSubscription::class.java.classLoader)
    }

    /**
     * Sets up the lists and adapters first. Styling and click wiring depend on a signed-in user,
     * so with no user the buttons get no listeners.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spothub_modroom)

        // Keeps the soft keyboard closed when the room opens, even though the message field can
        // take focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        auth = FirebaseAuth.getInstance()
        firebaseStore = FirebaseStorage.getInstance()
        storageReference = FirebaseStorage.getInstance().reference

        // A missing spotAnnotation or spotChat extra throws here and the activity fails to start.
        // spotChatSubscription may be absent.
        this.spotAnnotation = intent.getParcelableExtra("spotAnnotation")!!
        this.spotChat = intent.getParcelableExtra("spotChat")!!
        this.spotChatSubscription = intent.getParcelableExtra("spotChatSubscription")
        linearLayoutManager = LinearLayoutManager(this)
        // Five users per row, scrolling vertically, not reversed.
        spotuserLinearLayoutManager = GridLayoutManager(this,5,GridLayoutManager.VERTICAL,false)
        spotContentLinearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.modroom_messagelist).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.modroom_spotuser_list).layoutManager = spotuserLinearLayoutManager
        findViewById<RecyclerView>(R.id.modroom_reportedmessage_list).layoutManager = spotContentLinearLayoutManager
        // Each adapter is built over the list object that exists now. Later code that replaces a
        // list also builds a new adapter.
        spotuserAdapter = SpotUserList(spotUsers)
        spotContentAdapter = SpotContentList(reportedMessages)
        adapter = SpotmessagesList(spotMessages)
        adapter.setOnItemClick(SpotMessageHandler(this))
        actionBar?.hide()
        findViewById<RecyclerView>(R.id.modroom_messagelist).adapter = adapter
        // The device's ANDROID_ID is saved in shared prefs on every open of this screen.
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        WeNanoApp.sPrefs.deviceID = deviceId
        // While the keyboard is open, the bottom button rows and the info label are hidden to free
        // space, and on every toggle the chat scrolls to its last item, index spotMessages.size -
        // 1.
        addKeyboardToggleListener { isOpen ->
            linearLayoutManager.scrollToPosition(spotMessages.size -1)
            findViewById<View>(R.id.modroom_bottom_btn_admin).visibility = if (isOpen ) View.GONE  else View.VISIBLE
            findViewById<View>(R.id.modroom_bottom_btn_chat).visibility = if (isOpen ) View.GONE  else View.VISIBLE
            findViewById<View>(R.id.modroom_bottom_btn_content).visibility = if (isOpen ) View.GONE  else View.VISIBLE
            findViewById<TextView>(R.id.modroom_infolabel).visibility = if (isOpen ) View.GONE  else View.VISIBLE
        }
        val user = UserManager.user
        if (user != null) {
            val accountID = user.accountID
            // Only the spot host is added as a moderator from here. Opening the room as host
            // therefore registers the host in the moderator records.
            if (accountID == spotAnnotation.spot.hostAccount ) {
                fb.addModerator(spotAnnotation.spot, user.person)
            }

            addStyle()
            handleListeners()
        }
    }

    /**
     * Drops the mod chat listener and clears the app-wide record of which mod chat is open.
     */
    override fun onDestroy() {
        super.onDestroy()
        spotMessageListener?.remove()
        WeNanoApp.currentModChat = null
    }

    /**
     * Runs after onCreate and after every return from the stopped state. It re-attaches the spot
     * listener that onStop removed, and marks this spot's account as the open mod chat.
     */
    override fun onStart() {
        super.onStart()
        updateStyle()
        listenToSpot()
        WeNanoApp.currentModChat = this.spotAnnotation.spot.spotAccount
    }

    /**
     * On a return from the stopped state, Android calls onStart right after onRestart, so
     * updateStyle runs here and again in onStart.
     */
    override fun onRestart() {
        super.onRestart()
        updateStyle()
        WeNanoApp.currentModChat = this.spotAnnotation.spot.spotAccount
    }

    /**
     * Restores the open-chat marker that onPause cleared, so it is set again whenever the screen
     * is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        WeNanoApp.currentModChat = this.spotAnnotation.spot.spotAccount
    }

    /**
     * Clears the open-chat marker as soon as the screen leaves the foreground, before onStop runs.
     */
    override fun onPause() {
        super.onPause()
        WeNanoApp.currentModChat = null
    }

    /**
     * Removes both live listeners so nothing updates while the screen is stopped. onStart and
     * updateStyle attach them again.
     */
    override fun onStop() {
        super.onStop()
        spotMessageListener?.remove()
        spotListener?.remove()
        WeNanoApp.currentModChat = null
    }

    /**
     * Runs once from onCreate, and only for a signed-in user. It sets up the send-on-enter input
     * and checks the mod chat chip, then titles the header. It marks the starting filters and
     * starts the one-time loads of subscribers and reports.
     */
    private fun addStyle() {
        findViewById<EditText>(R.id.modroom_message_et).imeOptions = EditorInfo.IME_ACTION_SEND
        // The multi-line flag lets text wrap, while the IME action set above still makes the enter
        // key act as send.
        findViewById<EditText>(R.id.modroom_message_et).setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        findViewById<Chip>(R.id.modroom_selection_modchat).isChecked = true
        setRightNavBar()
        // For a charity spot the header is filled later, when the charity loads. A null charity
        // yields an empty title, so the header reads " Modroom". Other spots use the spot title at
        // once.
        if (spotAnnotation.spot.isCharity) fb.getCharity(spotAnnotation.spot.charityID) { findViewById<TextView>(R.id.modroom_header).text = (it?.title ?: "") + " Modroom"} else  findViewById<TextView>(R.id.modroom_header).text = spotAnnotation.spot.title + " Modroom"
        hideTextInput(false)
        findViewById<TextView>(R.id.modroom_teleport_btn).visibility = View.GONE
        findViewById<TextView>(R.id.modroom_report_btn).visibility = View.GONE
        findViewById<TextView>(R.id.modroom_infolabel).visibility = View.VISIBLE
        findViewById<TextView>(R.id.modroom_infolabel).text = "This is the Spots chatroom. Here you can discuss internally with the modteam"
        // Green backgrounds go on the mods, bans and verified-user buttons. The light green set
        // below goes on the two filters whose data this method loads: all subscribers and
        // unmoderated reports.
        findViewById<ImageView>(R.id.modroom_viewmods_btn).background = getDrawable(R.color.LT_buttonGreen)
        findViewById<ImageView>(R.id.modroom_viewbans_btn).background = getDrawable(R.color.LT_buttonGreen)
        findViewById<ImageView>(R.id.modroom_bottom_verifieduser_btn).background = getDrawable(R.color.LT_buttonGreen)

        findViewById<ImageView>(R.id.modroom_allsubscribers_btn).background = getDrawable(R.color.light_green_edit_text_color)
        // The callback swaps in a new list object, so updateSpotUsers must run to bind a new
        // adapter to it.
        fb.getAllSubscribers(spotAnnotation.spot) { subscribers ->
            this.spotUsers = subscribers
            updateSpotUsers()
        }

        findViewById<ImageView>(R.id.modroom_moderated_btn).background = getDrawable(R.color.LT_buttonGreen)
        findViewById<ImageView>(R.id.modroom_unmoderated_btn).background = getDrawable(R.color.light_green_edit_text_color)
        // Drops every report already marked moderated before sorting. With three reports of which
        // one is moderated, the panel starts with two.
        fb.getAllReportedMessages(spotAnnotation.spot) { reportedMessages ->
            val unmoderated = ArrayList<SpotReport>()
            for (report in reportedMessages) {
                if (!report.moderated ) unmoderated.add(report)
            }
            // Only reports with moderated == false are kept, in AddStyleTimeComparator order. The
            // adapter is rebuilt for the same reason as spotUsers: the list reference changes.
            this.reportedMessages = ArrayList(unmoderated.sortedWith(AddStyleTimeComparator()))
            updateContentList()
        }

        // Same button, different label for charity and ordinary spots.
        if (spotAnnotation.spot.isCharity) findViewById<TextView>(R.id.modroom_bottom_spotinfotext).text = "charity info" else findViewById<TextView>(R.id.modroom_bottom_spotinfotext).text = "spot info"
    }

    /**
     * Runs on start and restart, and only with a signed-in user. It refreshes the subscriber
     * count, host-only edit buttons, payout buttons and background, then reloads moderators and
     * attaches the mod chat listener.
     */
    fun updateStyle() {
        val user = UserManager.user
        if (user !=null) {
            updateSubscribers()

            serverRequest.checkPendingServer(spotAnnotation.spot)

            // Only the host sees the edit-spot text, plus edit-charity on a charity spot. For
            // others edit-spot is GONE while edit-charity is INVISIBLE and keeps its layout space.
            if (spotAnnotation.spot.hostAccount == user.accountID) {
                findViewById<TextView>(R.id.modroom_bottom_editspot_text).visibility = View.VISIBLE
                if (spotAnnotation.spot.isCharity) findViewById<TextView>(R.id.modroom_bottom_editcharity_text).visibility = View.VISIBLE else findViewById<TextView>(R.id.modroom_bottom_editcharity_text).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.modroom_bottom_editspot_text).visibility = View.GONE
                findViewById<TextView>(R.id.modroom_bottom_editcharity_text).visibility = View.INVISIBLE
            }

            // The two payout verification buttons show only while the spot restricts payouts.
            // listenToSpot repeats this check whenever the spot changes remotely.
            if (spotAnnotation.spot.payoutRestriction) {
                findViewById<TextView>(R.id.modroom_bottom_verifiedusers_text).visibility = View.VISIBLE
                findViewById<TextView>(R.id.modroom_bottom_verificationrequests_text).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.modroom_bottom_verifiedusers_text).visibility = View.GONE
                findViewById<TextView>(R.id.modroom_bottom_verificationrequests_text).visibility = View.GONE
            }

            setBackground()
            getModerators()
            listenToModchatMessages()
        }
    }

    /**
     * A non-empty spotImage is a storage path. Its download URL is fetched asynchronously and
     * Picasso loads it into the background view. An empty path clears the view to transparent.
     */
    fun setBackground() {
        val storage = Firebase.storage
        val storageRef = storage.reference
        val context = WeNanoApp.instance.applicationContext

        if (spotAnnotation.spot.spotImage != "") {
            // Nothing happens if fetching the URL fails, so the previous background stays in
            // place.
            val islandRef = storageRef.child("${spotAnnotation.spot.spotImage}")
            islandRef.downloadUrl.addOnSuccessListener { uri ->
                Picasso.get().load(uri).into(findViewById<ImageView>(R.id.modroom_background_image))
            }
        } else {
            findViewById<ImageView>(R.id.modroom_background_image).setImageResource(android.R.color.transparent)
        }
    }

    /**
     * Wires all controls of the main screen. Several buttons get listener objects that receive
     * this activity so they can call back into it.
     */
    fun handleListeners() {
        findViewById<Button>(R.id.modroom_close_btn).setOnClickListener { finish() }
        // Each chip shows exactly one of the three lists and one bottom button row. The message
        // input is visible only in the mod chat panel. An ID that matches no chip changes nothing.
        findViewById<ChipGroup>(R.id.modroom_selection_cg).setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == findViewById<Chip>(R.id.modroom_selection_modchat).id) {
                findViewById<RecyclerView>(R.id.modroom_messagelist).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.modroom_spotuser_list).visibility = View.INVISIBLE
                findViewById<RecyclerView>(R.id.modroom_reportedmessage_list).visibility = View.INVISIBLE
                findViewById<View>(R.id.modroom_bottom_btn_chat).visibility = View.VISIBLE
                findViewById<View>(R.id.modroom_bottom_btn_admin).visibility = View.INVISIBLE
                findViewById<View>(R.id.modroom_bottom_btn_content).visibility = View.INVISIBLE
                hideTextInput(false)
                findViewById<TextView>(R.id.modroom_infolabel).text = "This is the modroom modchat. Here you can discuss internally with the rest of the moderators"
            } else if (checkedId == findViewById<Chip>(R.id.modroom_selection_subscribers).id) {
                findViewById<RecyclerView>(R.id.modroom_messagelist).visibility = View.INVISIBLE
                findViewById<RecyclerView>(R.id.modroom_spotuser_list).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.modroom_reportedmessage_list).visibility = View.INVISIBLE
                hideTextInput(true)
                findViewById<View>(R.id.modroom_bottom_btn_chat).visibility = View.INVISIBLE
                findViewById<View>(R.id.modroom_bottom_btn_admin).visibility = View.VISIBLE
                findViewById<View>(R.id.modroom_bottom_btn_content).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.modroom_infolabel).text = "This is the modroom user management. Here you can see spotusers and their status"
            } else if (checkedId == findViewById<Chip>(R.id.modroom_selection_reports).id) {
                findViewById<RecyclerView>(R.id.modroom_messagelist).visibility = View.INVISIBLE
                findViewById<RecyclerView>(R.id.modroom_spotuser_list).visibility = View.INVISIBLE
                findViewById<RecyclerView>(R.id.modroom_reportedmessage_list).visibility = View.VISIBLE
                hideTextInput(true)
                findViewById<View>(R.id.modroom_bottom_btn_chat).visibility = View.INVISIBLE
                findViewById<View>(R.id.modroom_bottom_btn_admin).visibility = View.INVISIBLE
                findViewById<View>(R.id.modroom_bottom_btn_content).visibility = View.VISIBLE
                findViewById<TextView>(R.id.modroom_infolabel).text = "This is the modroom content management. Here you can see reported messages"
            }
        }
        // The two report filters, one for unmoderated reports and one for moderated reports.
        findViewById<ImageView>(R.id.modroom_unmoderated_btn).setOnClickListener(UnmoderatedClickListener(this))
        findViewById<ImageView>(R.id.modroom_moderated_btn).setOnClickListener(ModeratedClickListener(this))
        // The user panel filters: all subscribers, members, moderators and banned users.
        findViewById<ImageView>(R.id.modroom_allsubscribers_btn).setOnClickListener(SubscribersClickListener(this))
        findViewById<ImageView>(R.id.modroom_viewmembers_btn).setOnClickListener(MembersClickListener(this))
        findViewById<ImageView>(R.id.modroom_viewmods_btn).setOnClickListener(ModeratorsClickListener(this))
        findViewById<ImageView>(R.id.modroom_viewbans_btn).setOnClickListener(BannedUsersClickListener(this))
        // Buttons for payout verification requests and verified users, shown by updateStyle only
        // on payout-restricted spots.
        findViewById<ImageView>(R.id.modroom_bottom_verificationrequests_btn).setOnClickListener(VerificationRequestsClickListener(this))
        findViewById<ImageView>(R.id.modroom_bottom_verifieduser_btn).setOnClickListener(PayoutVerificationsClickListener(this))

        findViewById<ImageView>(R.id.modroom_sendmessage_btn).setOnClickListener {sendBasicMessage()}
        findViewById<ImageView>(R.id.modroom_spotinfo_btn).setOnClickListener {goToSpotinfo()}
        findViewById<ImageView>(R.id.modroom_editspot_btn).setOnClickListener {goToEditSpot()}
        findViewById<ImageView>(R.id.modroom_editcharity_btn).setOnClickListener {goToEditCharity()}

        findViewById<EditText>(R.id.modroom_message_et).onFocusChangeListener = NoOpFocusChangeListener
        // Returns true for every editor action, so the IME never runs its own handling. Only
        // IME_ACTION_SEND sends a message.
        findViewById<EditText>(R.id.modroom_message_et).setOnEditorActionListener { textView, id, event ->
            if (id == EditorInfo.IME_ACTION_SEND ) {
                sendBasicMessage()
            }
            true
        }

        findViewById<ImageView>(R.id.modroom_backgroundimage_btn).setOnClickListener {
            // With no image set, the gallery opens directly. Otherwise a popup offers to change or
            // remove the current image.
            if (spotAnnotation.spot.spotImage == "" ) launchGallery() else showBackgroundImagePopup()
        }
    }

    /**
     * Binds a fresh adapter to the current spotUsers object, because callbacks replace that list.
     * A tap logs the nickname and opens the user popup.
     */
    fun updateSpotUsers() {
        spotuserAdapter = SpotUserList(spotUsers)
        findViewById<RecyclerView>(R.id.modroom_spotuser_list).adapter = spotuserAdapter
        findViewById<RecyclerView>(R.id.modroom_spotuser_list).adapter?.notifyDataSetChanged()
        spotuserAdapter.setOnItemClick { it -> Log.d("Person",  it.nickName)
            openSelectedUserPopup(it)
        }
    }

    /**
     * Same binding as updateSpotUsers, but taps go to PersonClickHandler instead of the user
     * popup.
     */
    fun updateRequests() {
        spotuserAdapter = SpotUserList(spotUsers)
        findViewById<RecyclerView>(R.id.modroom_spotuser_list).adapter = spotuserAdapter
        findViewById<RecyclerView>(R.id.modroom_spotuser_list).adapter?.notifyDataSetChanged()
        spotuserAdapter.setOnItemClick(PersonClickHandler(this))
    }

    /**
     * Rebinds the report list after reportedMessages is replaced. A tap logs the message text and
     * opens the moderation popup.
     */
    fun updateContentList() {
        spotContentAdapter = SpotContentList(reportedMessages)
        findViewById<RecyclerView>(R.id.modroom_reportedmessage_list).adapter = spotContentAdapter
        findViewById<RecyclerView>(R.id.modroom_reportedmessage_list).adapter?.notifyDataSetChanged()
        spotContentAdapter.setOnItemClick { it -> Log.d("content",  it.spotMessage.message)
                                            openSelectedContentPopup(it)
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the input's layout space, so the lists above do not resize
     * when panels switch.
     */
    fun hideTextInput(hide:Boolean) {
        if (hide) {
            findViewById<EditText>(R.id.modroom_message_et).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.modroom_sendmessage_btn).visibility = View.INVISIBLE
            findViewById<View>(R.id.modroom_sendmessage_background).visibility = View.INVISIBLE
        } else {
            findViewById<EditText>(R.id.modroom_message_et).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.modroom_sendmessage_btn).visibility = View.VISIBLE
            findViewById<View>(R.id.modroom_sendmessage_background).visibility = View.VISIBLE
        }
    }

    /**
     * Checks whether the current user is banned from this spot. The completion is reached only
     * through UserStatusCheck. With no signed-in user nothing runs and the completion is never
     * called.
     */
    fun checkUserStatus(completion: (Boolean) -> Unit) {
        val user = UserManager.user
        if (user != null) {
            // The device ID, account, FCM token and a false flag identify the user for the ban
            // lookup.
            val subscriber = spotSubscriber(user.deviceID, user.accountID, user.FCMToken, false)
            fb.isbanned(
                spotAnnotation.spot,
                subscriber,
                UserStatusCheck(this, completion, user)
            )
        }
    }

    /**
     * Replaces the moderator list with the loaded one, then appends the host if absent. A loaded
     * list of two moderators without the host therefore ends with three entries.
     */
    fun getModerators() {
        val user = UserManager.user
        if(user != null) {
            fb.getModerators(spotAnnotation.spot, null) { moderators ->
                this.moderators = moderators
                if (!this.moderators.contains(this.spotAnnotation.spot.hostAccount) ) this.moderators.add(
                    this.spotAnnotation.spot.hostAccount
                )
            }
        }
    }

    /**
     * Sends the text field as a mod chat message. Nothing is sent without a signed-in user or with
     * an empty field, but a field of spaces still passes the check.
     */
    fun sendBasicMessage() {
        val sender = UserManager.user
        if (sender != null) {
            val message = findViewById<EditText>(R.id.modroom_message_et).text.toString()
            if (message != "" && message.length > 0) {
                // Each message gets a new random UUID as its ID.
                val randomID = UUID.randomUUID().toString()
                val spotMessage = SpotMessage(
                    ID = randomID,
                    spotAccount = spotAnnotation.spot.spotAccount,
                    accountID = sender.accountID,
                    toBusiness = false,
                    fromTeleport = isTeleported,
                    fromLocal = isLocal,
                    message = message,
                    includesTransation = false,
                    isMedia = false,
                    mediaType ="",
                    mediaID = "",
                    isMarketItem = false,
                    marketItemID = "",
                    isPayoutRequest = false,
                    sender = sender.accountID,
                    senderUserName = sender.person.nickName,
                    amount = 0.0,
                    blockHash = "",
                    receiverAccount = "",
                    receiverUserName = "",
                    timeSent = System.currentTimeMillis() / 1000.0,
                    notified = false,
                    deleted = false,
                    imageType = "",
                    imageName = "",
                    receiveImageType = "",
                    receiveImageName = "")

                // The message is written through two helper calls, one with the spot title. The
                // field is cleared right after both calls are issued, without waiting for either
                // to finish.
                fb.addModchatMessage(spotMessage)
                fb.addModchatMessageAll(spotMessage, spotAnnotation.spot.title)
                findViewById<EditText>(R.id.modroom_message_et).setText("")

            }
        }
    }

    /**
     * A charity spot opens CharityInfoActivity only after the charity loads, and nothing opens if
     * it is null. Other spots open SpotInfoActivity at once with the spot.
     */
    private fun goToSpotinfo() {
        if (spotAnnotation.spot.isCharity) {
            fb.getCharity(spotAnnotation.spot.charityID) { charity ->
                if (charity != null) {
                    val intent = Intent(this, CharityInfoActivity::class.java)
                    intent.putExtra("spot", spotAnnotation.spot)
                    intent.putExtra("charity", charity)
                    startActivity(intent)
                }
            }
        } else {
            val intent = Intent(this, SpotInfoActivity::class.java)
            intent.putExtra("spot", spotAnnotation.spot)
            startActivity(intent)
        }
    }

    /**
     * Derives the wallet from the stored seed and signs in with credentials built from it.
     * LoginCompleteListener, given isCharity false, handles the result. Any failed check or
     * exception simply returns with no message shown.
     */
    private fun goToEditSpot() {
        val seed = WeNanoApp.sPrefs.seed
        if (seed != null) {
            val hexSeed = NanoHelper.toHex(seed)
            // A 64-character hex string is a 32-byte seed. Other lengths stop here.
            if (hexSeed.length != 64) return
            if (!hexSeed.matches("-?[0-9a-fA-F]+".toRegex())) return
            if (!NanoSeeds.isValid(seed)) return
            // The account comes from the private key at index 0 of the seed, turned into a public
            // key and then an address.
            val wallet = NanoAccounts.createAccount(
                NanoKeys.createPublicKey(
                    NanoKeys.createPrivateKey(
                        seed,
                        0
                    )
                )
            )
            if (!NanoAccounts.isValid(wallet)) return
            try {
                // The password comes from the seed, and an empty password skips the sign-in.
                val password = cryptoHelper.generatePassword(seed).toString()
                if (password.length > 0) { loginWithEmail(AccountValidator.accountToEmail(wallet), password, this, false)  }

            } catch (e: Exception) { return }
        }
    }

    /**
     * Same seed checks and derivation as goToEditSpot. It differs only in passing isCharity true
     * to the sign-in, which LoginCompleteListener receives.
     */
    private fun goToEditCharity() {
        val seed = WeNanoApp.sPrefs.seed
        if (seed != null) {
            val hexSeed = NanoHelper.toHex(seed)
            if (hexSeed.length != 64) return
            if (!hexSeed.matches("-?[0-9a-fA-F]+".toRegex())) return
            if (!NanoSeeds.isValid(seed)) return
            val wallet = NanoAccounts.createAccount(
                NanoKeys.createPublicKey(
                    NanoKeys.createPrivateKey(
                        seed,
                        0
                    )
                )
            )
            if (!NanoAccounts.isValid(wallet)) return
            try {
                val password = cryptoHelper.generatePassword(seed).toString()
                if (password.length > 0) { loginWithEmail(AccountValidator.accountToEmail(wallet), password, this, true) }

            } catch (e: Exception) { return }
        }
    }

    /**
     * Registers the mod chat listener for this spot. Incoming messages are handled by
     * ModchatMessagesHandler, given this activity and the current user.
     */
    private fun listenToModchatMessages() {
        val user = UserManager.user
        if (user != null) {
            fb.listenTomodchatMessages(
                spotAnnotation.spot,
                ModchatMessagesHandler(this, user)
            )
        }
    }

    /**
     * Each update with a non-null spot stores the registration for onStop and replaces the spot in
     * spotAnnotation. It then re-applies the payout button visibility. Updates with a null spot
     * are ignored, and so is the error value.
     */
    private fun listenToSpot() {
        fb.listenToSpot(spotAnnotation.spot.spotAccount)
        { listener, spot, error ->
                if (spot != null) {
                    spotListener = listener;
                    spotAnnotation.spot = spot
                    if (spotAnnotation.spot.payoutRestriction) {
                        findViewById<TextView>(R.id.modroom_bottom_verifiedusers_text).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.modroom_bottom_verificationrequests_text).visibility = View.VISIBLE
                    } else {
                        findViewById<TextView>(R.id.modroom_bottom_verifiedusers_text).visibility = View.GONE
                        findViewById<TextView>(R.id.modroom_bottom_verificationrequests_text).visibility = View.GONE
                    }
                }
            }
    }

    /**
     * The count adds one when spotAnnotation.subscribes is true, so 4 loaded subscribers with
     * subscribes true shows "5 subscribers".
     */
    fun updateSubscribers() {
        fb.getSubscribers(spotAnnotation.spot) { subscribers ->
            findViewById<TextView>(R.id.modroom_subscribers).text = "${subscribers.size + if (spotAnnotation.subscribes) 1 else 0} subscribers"
        }
    }

    /**
     * Picks a random recent sender from the mod chat and opens the send popup in random mode.
     * Recent means within the last hour, not the current user, and counted once.
     */
    fun prepareTipRandom() {
        val user = UserManager.user
        if (user != null) {
            recentUsers = ArrayList<String>()
            for (spotMessage in spotMessages) {
                // The cutoff is the current time in whole seconds minus 3600. At 10,000 s a
                // message sent at 6,500 is kept, because 6,500 exceeds 6,400, while one sent at
                // 6,300 is not.
                if ((spotMessage.timeSent) >  System.currentTimeMillis() /1000 - 60 * 60 && !recentUsers.contains(spotMessage.accountID) &&  spotMessage.accountID != user.accountID ) recentUsers.add(spotMessage.accountID)
            }
            willDonate = false
            if (recentUsers.size > 0 ) {
                willTipRandom = true
                val randomUser = recentUsers.random()
                // The popup opens only if the chosen account resolves to a person.
                fb.getPersonFromDB(randomUser) { person -> if (person != null)   openSendMoneyPopup(person, true)  }
            } else {
                findViewById<TextView>(R.id.modroom_infolabel).text = "No active users within the last hour to tip random to"
                willTipRandom = false
            }
        }
    }

    /**
     * The notification button is always hidden here. Only the host sees the background-image
     * button.
     */
    fun setRightNavBar() {
        findViewById<ImageView>(R.id.modroom_notification_btn).visibility = View.INVISIBLE

        val user = UserManager.user
        if (user != null) {
            if (user.accountID == spotAnnotation.spot.hostAccount) findViewById<ImageView>(R.id.modroom_backgroundimage_btn).visibility = View.VISIBLE else findViewById<ImageView>(R.id.modroom_backgroundimage_btn).visibility = View.INVISIBLE
        }
    }

    /**
     * Opens a chooser for any image type. The result arrives in onActivityResult under
     * PICK_IMAGE_REQUEST.
     */
    private fun launchGallery() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST)
    }

    /**
     * Uploads the decoded gallery image as the spot background. It needs a signed-in user and a
     * decoded bitMap. If storageReference is null, every null-safe call is skipped and nothing
     * happens.
     */
    private fun uploadBackground() {
        val user = UserManager.user
        if (user != null) {
            if (bitMap != null) {
                // JPEG at quality 33, through compressBitmap.
                val data = compressBitmap(bitMap!!, 33)
                val metadata = storageMetadata(OctetStreamMetadata)
                val randomID = UUID.randomUUID().toString()
                // Each upload goes to a new random name under the spot's folder, so earlier images
                // are not overwritten.
                val ref = storageReference?.child("spot/${spotAnnotation.spot.spotAccount}/$randomID.png")
                val uploadTask = ref?.putBytes(data)
                // After the upload completes, UploadUrlContinuation turns the task into one that
                // yields the download URL of ref.
                val urlTask = uploadTask?.continueWithTask(UploadUrlContinuation<UploadTask.TaskSnapshot, Uri>(ref))
                urlTask?.addOnCompleteListener(OnCompleteListener { imageURLTask ->
                    if (imageURLTask.isSuccessful) {
                        val downloadUri = imageURLTask.result
                        Picasso.get().load(downloadUri).into(findViewById<ImageView>(R.id.modroom_background_image))
                        // The spot stores the storage path, not the download URL, which
                        // setBackground later resolves again.
                        spotAnnotation.spot.spotImage = ref!!.path
                        fb.updateSpot(spotAnnotation.spot)
                    }
                })?.addOnFailureListener(UploadFailureListener)
            }
        }
    }

    /**
     * Acts only on a successful gallery pick. A result without a URI returns early. Android 9 and
     * later decode through ImageDecoder, older versions through MediaStore. An IOException is
     * logged and skips the upload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("RUNNING ACT", "MESSAGE")
        if (requestCode === PICK_IMAGE_REQUEST && resultCode === RESULT_OK) {
            Log.d("RUNNING ACT", "1")
            if (data == null || data.data == null) {
                Log.d("RUNNING ACT", "2")
                return
            } else {
                val filePath = data.data
                Log.d("RUNNING ACT", filePath.toString())
                try {
                    Log.d("RUNNING ACT", "3")
                    bitMap = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) { ImageDecoder.decodeBitmap(ImageDecoder.createSource(this.contentResolver, filePath!!)) } else {
                        MediaStore.Images.Media.getBitmap(this.contentResolver, filePath!!)
                    }
                    Log.d("RUNNING ACT", bitMap.toString())
                    uploadBackground()
                    Log.d("RUNNING ACT", "5")
                } catch (e: IOException) {
                    Log.d("RUNNING ACT", "4")
                    e.printStackTrace()
                }
            }
        }
    }

    private fun hideKeyboard(view: View) {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Passes the location first and the spot second to CommonHelper.distanceBetween. The result is
     * null whenever that helper returns null.
     */
    fun distanceCurToSpot(latLongSpot:LatLng, latLongLocation: LatLng): Double? {
        return CommonHelper.distanceBetween(latLongLocation, latLongSpot)
    }

    /**
     * Opens the send popup for a specific person, not a random one.
     */
    fun handlePersonPopup(person: Person) {
        openSendMoneyPopup(person, false)
    }

    /**
     * Needs a signed-in user and a stored seed, and silently does nothing without them. 0.1 Nano
     * is the minimum. The transfer itself happens in DonationAuthCallback after authentication.
     */
    fun sendDonation(amountNano: Double, message: String) {
        val user = UserManager.user
        if(user !=  null) {
            val seed = WeNanoApp.sPrefs.seed
            if (seed != null) {
                // Amounts below 0.1 are rejected before authentication starts. Nothing is sent
                // until DonationAuthCallback runs.
                if(amountNano < 0.1) {
                    findViewById<TextView>(R.id.modroom_infolabel).text = "Amount too low, minimum 0.1 Nano"
                    return
                }
                authenticationHelper.beginAuthentication(
                    DonationAuthCallback(this, user, amountNano, seed, message)
                )
            }
        }
    }

    /**
     * Same gating as sendDonation with a lower minimum. 0.01 passes and 0.009 is rejected with a
     * message in the info label.
     */
    fun sendToPerson(amountNano: Double, message: String, person: Person) {
        val user = UserManager.user
        if(user !=  null) {
            val seed = WeNanoApp.sPrefs.seed
            if (seed != null) {
                // Amounts below 0.01 are rejected before authentication starts. The transfer
                // itself happens inside PersonAuthCallback.
                if(amountNano < 0.01)  {
                    findViewById<TextView>(R.id.modroom_infolabel).text = "Amount too low, minimum 0.01 Nano"
                    return
                }
                authenticationHelper.beginAuthentication(
                    PersonAuthCallback (this, amountNano, user, person, seed , message )
                )
            }
        }
    }

    /**
     * Three header modes: a null person means sending to the spot, a person with isRandom false
     * shows that person's name and picture, and isRandom true shows a generic random-user header.
     * The popup is 85% of the screen width, so 1080 px gives 918 px.
     */
    fun openSendMoneyPopup(person:Person?, isRandom: Boolean) {
        val view = this.window.decorView.rootView as ViewGroup
        // A 0.5 dim gives an overlay alpha of 127. The dismiss listener below clears it.
        applyDim(view, 0.5f)
        val popupView = layoutInflater.inflate(R.layout.popup_send_money, null)
        val popupWindow = PopupWindow(popupView)
        val displaymetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displaymetrics)
        val height = displaymetrics.heightPixels
        val width = displaymetrics.widthPixels
        popupWindow.width = (width.toDouble() * 0.85).toInt()
        popupWindow.setOnDismissListener { clearDim(view) }

        if (person == null) {
            popupView.findViewById<TextView>(R.id.popup_sendmoney_header).text = "Send to " + spotAnnotation.spot.title
            popupView.findViewById<ImageView>(R.id.popup_sendmoney_image).setImageResource(R.drawable.active_spot)
        }
        if (person != null) {
            if (!isRandom) {
                popupView.findViewById<TextView>(R.id.popup_sendmoney_header).text = "Send to " + person.nickName
                val storage = Firebase.storage
                val storageRef = storage.reference
                val context = WeNanoApp.instance.applicationContext
                // Avatar mode applies when the person uses an avatar or has no small image. The
                // drawable is looked up by the lowercase avatarKey, and alien is used when the key
                // is empty. Otherwise the big photo is fetched from storage and loaded by
                // PhotoLoadListener.
                if (person.useAvatar || person.imageSmall == "" ) {
                    val avatarKey = person.avatarKey
                    var drawableInt = R.drawable.alien
                    val newAvatar = avatarKey.toLowerCase()
                    if (newAvatar != "") drawableInt = context.resources.getIdentifier(newAvatar, "drawable", context.packageName)
                    popupView.findViewById<ImageView>(R.id.popup_sendmoney_image).setImageResource( drawableInt)
                } else {
                    val islandRef = storageRef.child("${person.imageBig}")
                    islandRef.downloadUrl.addOnSuccessListener(PhotoLoadListener<Uri>(popupView))
                }
            } else {
                popupView.findViewById<TextView>(R.id.popup_sendmoney_header).text = "Send to random user"
                popupView.findViewById<ImageView>(R.id.popup_sendmoney_image).setImageResource(R.drawable.alien)
            }
        }

        // Input behaviour of the amount field comes from AmountFocusListener and
        // SendMoneyAmountTextWatcher. SendClickListener receives the person, which may be null.
        popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).onFocusChangeListener = AmountFocusListener(popupView)
        popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).addTextChangedListener(SendMoneyAmountTextWatcher(popupView))
        popupView.findViewById<Button>(R.id.popup_sendmoney_send).setOnClickListener(SendClickListener(this, popupView, popupWindow, person))
        popupView.findViewById<Button>(R.id.popup_sendmoney_close_btn).setOnClickListener(SendMoneyDismissClickListener(popupWindow))
        // Focusable lets the popup's field take keyboard input. Outside taps dismiss it, which
        // also clears the dim.
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Elevation is applied on API 21 and later, and slide transitions only on API 23 and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) popupWindow.elevation = 10.0f
        if (Build.VERSION.SDK_INT >= 23) {
            popupWindow.enterTransition = Slide(Gravity.TOP)
            popupWindow.exitTransition = Slide(Gravity.RIGHT)
        }
        // Animates the next layout change of the root layout while the popup appears.
        TransitionManager.beginDelayedTransition(findViewById(R.id.activity_spothub_modroom))
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.showAtLocation(findViewById<ConstraintLayout>(R.id.activity_spothub_modroom), Gravity.CENTER, 0, 0)
    }

    /**
     * User details popup. Admin tools appear when the viewer is the host, or is a moderator
     * looking at someone who is not a moderator. For example, a moderator viewing another
     * moderator sees neither admin nor request buttons.
     */
    fun openSelectedUserPopup(person: Person) {
        val user = UserManager.user
        if(user != null) {
            val view = this.window.decorView.rootView as ViewGroup
            applyDim(view, 0.5f)
            val popupView = layoutInflater.inflate(R.layout.popup_selecteduser_spothub, null)
            val popupWindow = PopupWindow(popupView)
            val displaymetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displaymetrics)
            val height = displaymetrics.heightPixels
            val width = displaymetrics.widthPixels
            popupWindow.width = (width.toDouble() * 0.85).toInt()
            popupWindow.setOnDismissListener { clearDim(view) }

            if(user.accountID == spotAnnotation.spot.hostAccount || (moderators.contains(user.accountID) && !moderators.contains(person.account) )) {
                popupView.findViewById<Button>(R.id.popup_selecteduser_administrate_btn).visibility = View.VISIBLE
                // When the admin button shows, SelectedUserButtonVisibility decides from the
                // person's payout verification request whether the request button shows too.
                fb.getPayoutVerificationRequest(person, spotAnnotation.spot, SelectedUserButtonVisibility(popupView))
            } else {
                popupView.findViewById<Button>(R.id.popup_selecteduser_handlerequest_btn).visibility = View.INVISIBLE
                popupView.findViewById<Button>(R.id.popup_selecteduser_administrate_btn).visibility = View.INVISIBLE
            }

            popupView.findViewById<TextView>(R.id.popup_selecteduser_header).text = person.nickName

            val storage = Firebase.storage
            val storageRef = storage.reference
            val context = WeNanoApp.instance.applicationContext
            if (person.useAvatar || person.imageSmall == "" ) {
                val avatarKey = person.avatarKey
                var drawableInt = R.drawable.alien
                val newAvatar = avatarKey.toLowerCase()
                if (newAvatar != "") drawableInt = context.resources.getIdentifier(newAvatar, "drawable", context.packageName)
                popupView.findViewById<ImageView>(R.id.popup_selecteduser_userimage).setImageResource( drawableInt)
            } else {
                val islandRef = storageRef.child("${person.imageBig}")
                islandRef.downloadUrl.addOnSuccessListener(SelectedUserImageSuccessListener(popupView))
            }

            // The details popup is dismissed before the send popup opens, so only one dim overlay
            // is active.
            popupView.findViewById<Button>(R.id.popup_selecteduser_sendnano_btn).setOnClickListener {
                popupWindow.dismiss()
                openSendMoneyPopup(person, false)
            }
            // Private chat with the selected user is handled by
            // ModroomSelectedUserChatClickListener, which gets the popup to close.
            popupView.findViewById<Button>(R.id.popup_selecteduser_privatechat_btn).setOnClickListener(ModroomSelectedUserChatClickListener(this, popupWindow, person))
            popupView.findViewById<Button>(R.id.popup_selecteduser_profile_btn).setOnClickListener {
                val intent = Intent(this,ContactActivity::class.java)
                intent.putExtra("person", person)
                startActivity(intent)
            }
            // Replaces this popup with the admin popup for the same person.
            popupView.findViewById<Button>(R.id.popup_selecteduser_administrate_btn).setOnClickListener {
                popupWindow.dismiss()
                openAdminPopup(person)
            }
            popupView.findViewById<Button>(R.id.popup_selecteduser_handlerequest_btn).setOnClickListener(CloseUserDetailsPopupListener(popupWindow))
            popupView.findViewById<Button>(R.id.popup_selecteduser_close_btn).setOnClickListener(SelectedUserDismissClickListener(popupWindow))

            popupWindow.isOutsideTouchable = true
            popupWindow.isFocusable = true
            popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) popupWindow.elevation = 10.0f
            if (Build.VERSION.SDK_INT >= 23) {
                popupWindow.enterTransition = Slide(Gravity.TOP)
                popupWindow.exitTransition = Slide(Gravity.RIGHT)
            }
            TransitionManager.beginDelayedTransition(findViewById(R.id.activity_spothub_modroom))
            popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
            popupWindow.showAtLocation(findViewById<ConstraintLayout>(R.id.activity_spothub_modroom), Gravity.CENTER, 0, 0)
        }
    }

    /**
     * Moderation popup for one report. The admin button follows the same rule as the user popup,
     * with the message sender as the target: the host, or a moderator reporting a non-moderator.
     */
    fun openSelectedContentPopup(spotReport: SpotReport) {
        val user = UserManager.user
        if(user != null) {
            val view = this.window.decorView.rootView as ViewGroup
            applyDim(view, 0.5f)
            val popupView = layoutInflater.inflate(com.obneren.WeNanoLight.R.layout.popup_selected_spotreport_spothub, null)
            val popupWindow = PopupWindow(popupView)
            val displaymetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displaymetrics)
            val height = displaymetrics.heightPixels
            val width = displaymetrics.widthPixels
            popupWindow.width = (width.toDouble() * 0.85).toInt()
            popupWindow.setOnDismissListener { clearDim(view) }

            if(user.accountID == spotAnnotation.spot.hostAccount || (moderators.contains(user.accountID) && !moderators.contains(spotReport.spotMessage.sender) )) {
                popupView.findViewById<Button>(R.id.popup_selectedcontent_administrate_btn).visibility = View.VISIBLE
            } else {
                popupView.findViewById<Button>(R.id.popup_selectedcontent_administrate_btn).visibility = View.INVISIBLE
            }

            popupView.findViewById<TextView>(com.obneren.WeNanoLight.R.id.popup_selectedcontent_header).text = "Moderate message"
            popupView.findViewById<TextView>(R.id.popup_selectedcontent_content_text).text = spotReport.spotMessage.message

            val storage = Firebase.storage
            val storageRef = storage.reference
            val context = WeNanoApp.instance.applicationContext


            // Delete, keep, chat and administrate are handled by listener objects that receive the
            // popup and the report, so each can close the popup and act on that report.
            popupView.findViewById<Button>(com.obneren.WeNanoLight.R.id.popup_selectedcontent_deletemessage_btn).setOnClickListener(ContentDeleteClickListener(this, popupWindow, spotReport))
            popupView.findViewById<Button>(com.obneren.WeNanoLight.R.id.popup_selectedcontent_keepmessage_btn).setOnClickListener(ContentRestoreClickListener(this, popupWindow, spotReport))
            popupView.findViewById<Button>(com.obneren.WeNanoLight.R.id.popup_selectedcontent_privatechat_btn).setOnClickListener(ContentSenderChatClickListener(this, popupWindow, spotReport))
            popupView.findViewById<Button>(com.obneren.WeNanoLight.R.id.popup_selectedcontent_administrate_btn).setOnClickListener(ContentSenderAdminClickListener(this, popupWindow, spotReport))
            popupView.findViewById<Button>(com.obneren.WeNanoLight.R.id.popup_selectedcontent_close_btn).setOnClickListener(CloseContentPopupListener(popupWindow))

            popupWindow.isOutsideTouchable = true
            popupWindow.isFocusable = true
            popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) popupWindow.elevation = 10.0f
            if (Build.VERSION.SDK_INT >= 23) {
                popupWindow.enterTransition = Slide(Gravity.TOP)
                popupWindow.exitTransition = Slide(Gravity.RIGHT)
            }
            TransitionManager.beginDelayedTransition(findViewById(R.id.activity_spothub_modroom))
            popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
            popupWindow.showAtLocation(findViewById<ConstraintLayout>(R.id.activity_spothub_modroom), Gravity.CENTER, 0, 0)
        }
    }

    /**
     * Admin tools for one person. Membership, moderator, ban and payout verification labels are
     * filled asynchronously by four lookups. Buttons toggle each state through listener objects.
     * Only the host sees the moderator control.
     */
    fun openAdminPopup(person: Person) {
        val user = UserManager.user
        if(user != null) {
            // shared with the payout verification callback, which reports the current state
            val isVerified = Ref.BooleanRef()
            val view = this.window.decorView.rootView as ViewGroup
            applyDim(view, 0.5f)
            val popupView = layoutInflater.inflate(R.layout.popup_administrate_spotuser, null)
            val popupWindow = PopupWindow(popupView)
            val displaymetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displaymetrics)
            val height = displaymetrics.heightPixels
            val width = displaymetrics.widthPixels
            popupWindow.width = (width.toDouble() * 0.85).toInt()
            popupWindow.setOnDismissListener { clearDim(view) }

            popupView.findViewById<TextView>(R.id.popup_adminspotuser_header).text = person.nickName
            val storage = Firebase.storage
            val storageRef = storage.reference
            val context = WeNanoApp.instance.applicationContext
            if (person.useAvatar || person.imageSmall == "" ) {
                val avatarKey = person.avatarKey
                var drawableInt = R.drawable.alien
                val newAvatar = avatarKey.toLowerCase()
                if (newAvatar != "") drawableInt = context.resources.getIdentifier(newAvatar, "drawable", context.packageName)
                popupView.findViewById<ImageView>(R.id.popup_adminspotuser_image).setImageResource( drawableInt)
            } else {
                val islandRef = storageRef.child("${person.imageBig}")
                islandRef.downloadUrl.addOnSuccessListener(AdminPopupImageSuccessListener(popupView))
            }

            if (spotAnnotation.spot.hostAccount == user.accountID ) popupView.findViewById<TextView>(R.id.popup_useradm_moderator_text).visibility = View.VISIBLE else popupView.findViewById<TextView>(R.id.popup_useradm_moderator_text).visibility = View.GONE
            popupView.findViewById<TextView>(R.id.popup_useradm_verifyforpayout_text).visibility = View.VISIBLE
            fb.checkIsMember(spotAnnotation.spot, person, MemberLabelUpdater(popupView))
            fb.isModerator(spotAnnotation.spot, person, ModeratorLabelUpdater(popupView))
            // The ban state comes from the subscriber record, handled by
            // ModroomBanSubscriberHandler.
            fb.getSubscriber(spotAnnotation.spot, person, ModroomBanSubscriberHandler(this, popupView))
            fb.checkPayoutVerification(spotAnnotation.spot, person, PayoutVerifyLabelUpdater(isVerified, popupView))

            popupView.findViewById<Button>(R.id.popup_adminspotuser_close_btn).setOnClickListener(PopupDismissClickListener(popupWindow))
            popupView.findViewById<ImageView>(R.id.popup_useradm_member_btn).setOnClickListener(MembershipClickListener(this, person, popupView, user))
            popupView.findViewById<ImageView>(R.id.popup_useradm_ban_btn).setOnClickListener(ModroomAdminPopupClickListener(this, person, popupView, user))
            popupView.findViewById<ImageView>(R.id.popup_useradm_moderator_btn).setOnClickListener(ModeratorClickListener(this, person, popupView, user))

            // Writes the opposite of the current state, adds an activity record addressed to the
            // person saying they were verified or unverified, then flips the local flag. From
            // false, verification is set to true, the person is told they were verified, and the
            // flag becomes true.
            popupView.findViewById<ImageView>(R.id.popup_useradm_verifyforpayout_btn).setOnClickListener {
                popupWindow.dismiss()
                fb.togglePayoutVerification(spotAnnotation.spot, person, !isVerified.element)
                val randomID = UUID.randomUUID().toString()
                if (!isVerified.element) {
                        popupView.findViewById<TextView>(R.id.popup_useradm_verifyforpayout_text).text = "remove payout verification"
                        val activity = Activity(randomID, "", person.account, "light", user.accountID, person.account, spotAnnotation.spot.title + " Spot verification change", user.nickName + " verified you for payouts!", "", System.currentTimeMillis() / 1000.0, false, false, true, user.nickName + " verified you for payouts at " + spotAnnotation.spot.title + " Spot", "", "")
                        fb.addActivityToDB(activity)
                } else {
                    popupView.findViewById<TextView>(R.id.popup_useradm_verifyforpayout_text).text = "verify for payouts"
                    val activity = Activity(randomID, "", person.account, "light", user.accountID, person.account, spotAnnotation.spot.title + " Spot verification change", user.nickName + " cancelled your payout verification", "", System.currentTimeMillis() / 1000.0, false, false, true, user.nickName + " cancelled your payout verification at " + spotAnnotation.spot.title + " Spot", "", "")
                    fb.addActivityToDB(activity)
                }
                isVerified.element = !isVerified.element
            }


            popupWindow.isOutsideTouchable = true
            popupWindow.isFocusable = true
            popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) popupWindow.elevation = 10.0f
            if (Build.VERSION.SDK_INT >= 23) {
                popupWindow.enterTransition = Slide(Gravity.TOP)
                popupWindow.exitTransition = Slide(Gravity.RIGHT)
            }
            TransitionManager.beginDelayedTransition(findViewById(R.id.activity_spothub_modroom))
            popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
            popupWindow.showAtLocation(findViewById<ConstraintLayout>(R.id.activity_spothub_modroom), Gravity.CENTER, 0, 0)
        }
    }

    /**
     * Shown only when the spot already has an image. Change opens the gallery. Remove clears
     * spotImage, saves the spot and calls setBackground, which then shows a transparent
     * background.
     */
    fun showBackgroundImagePopup() {
        val view = this.window.decorView.rootView as ViewGroup
        applyDim(view, 0.5f)
        val popupView = layoutInflater.inflate(R.layout.popup_confirm, null)
        val popupWindow = PopupWindow(popupView)
        val displaymetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displaymetrics)
        val height = displaymetrics.heightPixels
        val width = displaymetrics.widthPixels
        popupWindow.width = (width.toDouble() * 0.85).toInt()
        popupWindow.setOnDismissListener { clearDim(view) }

        popupView.findViewById<TextView>(R.id.confirmpopup_header).text = "Background Image"
        popupView.findViewById<Button>(R.id.confirmpopup_confirm_btn).text = "Change Image"
        popupView.findViewById<Button>(R.id.confirmpopup_cancel_btn).text = "Remove Image"
        popupView.findViewById<TextView>(R.id.confirmpopup_description).text = "This Spot already has a spotimage. Do you want to remove the current one and use the map as a background, or change to a new one?"

        popupView.findViewById<Button>(R.id.confirmpopup_confirm_btn).setOnClickListener {
            popupWindow.dismiss()
            launchGallery()
        }
        popupView.findViewById<Button>(R.id.confirmpopup_cancel_btn).setOnClickListener {
            popupWindow.dismiss()
            spotAnnotation.spot.spotImage = ""
            fb.updateSpot(spotAnnotation.spot)
            setBackground()

        }
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) popupWindow.elevation = 10.0f
        if (Build.VERSION.SDK_INT >= 23) {
            popupWindow.enterTransition = Slide(Gravity.TOP)
            popupWindow.exitTransition = Slide(Gravity.RIGHT)
        }
        androidx.transition.TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.activity_spothub_modroom))
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.showAtLocation(findViewById<ConstraintLayout>(R.id.activity_spothub_modroom), Gravity.CENTER, 0, 0)
    }

    /**
     * One neutral button whose click goes to StandardPopupDismissListener.
     */
    fun standardPopup(title: String, message: String, buttonTitle: String){
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setNeutralButton(buttonTitle, StandardPopupDismissListener)
        builder.show()
    }

    /**
     * The activity-scoped listener is removed when this activity stops, so a sign-in that
     * completes later is not delivered. currentContext is not used.
     */
    fun loginWithEmail(email: String, password: String, currentContext: Context, isCharity: Boolean) {
        auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this,
            LoginCompleteListener<AuthResult>(this,  isCharity)
        )
    }

    //UTILITIES --------------------------------------------------------------------
    fun Int.toDp(context: Context): Int {
        // Converts dp to pixels with the display density and truncates to Int. At density 2.625,
        // 10 dp gives 26.25 and then 26.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, this.toFloat(),
            context.resources.displayMetrics).toInt()
    }
    fun round(value: Double, decimals: Int): Double {
        // The multiplier is 10 raised to decimals by repeated multiplication. Zero or negative
        // decimals leave it at 1.0, which rounds to a whole number.
        var multiplier = 1.0
        repeat(decimals) { multiplier *=  10.0 }
        // kotlin.math.round rounds halves to even. For example, round(3.14159, 2) gives 3.14, and
        // round(0.125, 2) gives 0.12, because 12.5 rounds to 12.
        return kotlin.math.round(value * multiplier) / multiplier
    }

    /**
     * Encodes as JPEG at the given quality, 0 to 100, and returns the bytes held in memory.
     */
    private fun compressBitmap(bm: Bitmap, quality: Int): ByteArray {
        val bitmapStream = ByteArrayOutputStream()
        bm.compress(Bitmap.CompressFormat.JPEG, quality, bitmapStream)
        val byteMap = bitmapStream.toByteArray()
        return byteMap
    }

    /**
     * Adds a black drawable sized to the parent's current size to its overlay. Alpha is 255 ×
     * dimAmount truncated, so 0.5 gives 127. Each call adds one more layer.
     */
    fun applyDim(parent: ViewGroup, dimAmount: Float) {
        val dim = ColorDrawable(Color.BLACK)
        dim.setBounds(0, 0, parent.width, parent.height)
        dim.alpha = (255 * dimAmount).toInt()
        val overlay = parent.overlay
        overlay.add(dim)
    }

    /**
     * Removes every overlay drawable at once, including layers added by earlier applyDim calls.
     */
    fun clearDim(parent: ViewGroup) {
        parent.overlay.clear()
    }

    /**
     * Writes in the same order the parcel constructor reads. spotChatSubscription may be written
     * as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(spotAnnotation, flags)
        parcel.writeParcelable(spotChat, flags)
        parcel.writeParcelable(spotChatSubscription, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Parcelable mechanism can find it. It rebuilds instances through the
     * parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<SpothubModroomActivity> {
        override fun createFromParcel(parcel: Parcel): SpothubModroomActivity {
            return SpothubModroomActivity(parcel)
        }

        override fun newArray(size: Int): Array<SpothubModroomActivity?> {
            return arrayOfNulls(size)
        }
    }
}
