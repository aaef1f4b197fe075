/*
 * Runs the hub screen of one spot, built from the SpotAnnotation, SpotChat and optional
 * SpotChatSubscription extras that onCreate reads from the intent; with no current UserManager
 * user it finishes at once. updateStyle, which runs from onStart, onResume, onRestart, the chat
 * chip, the end of a pinch and leaving gallery mode, starts the reads and listeners through
 * FirebaseHelper. Their callbacks replace shared fields such as medias, moderators and
 * reportedMessages and then refresh the views. checkChatAvailability decides from the spot's
 * chatLocalization and the user's distance whether the chat input shows, and sets isLocal and
 * isTeleported for the next message sent. Payments, teleports and payouts pass through
 * AuthenticationHelper, ServerRequest and a SafetyNet attestation into callback classes that
 * receive this activity. The map either draws the spot with its payout circle or follows the live
 * position that listenToIss reports.
 */
package com.obneren.WeNanoLight

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.Settings
import android.text.InputType
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ScaleGestureDetector
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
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
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.transition.Slide
import androidx.transition.TransitionManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.libraries.maps.CameraUpdateFactory
import com.google.android.libraries.maps.GoogleMap
import com.google.android.libraries.maps.OnMapReadyCallback
import com.google.android.libraries.maps.SupportMapFragment
import com.google.android.libraries.maps.model.Circle
import com.google.android.libraries.maps.model.CircleOptions
import com.google.android.libraries.maps.model.LatLng
import com.google.android.libraries.maps.model.Marker
import com.google.android.libraries.maps.model.MarkerOptions
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.google.firebase.storage.ktx.storage
import com.google.firebase.storage.ktx.storageMetadata
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.AuthenticationHelper
import com.obneren.WeNanoLight.Helpers.CommonHelper
import com.obneren.WeNanoLight.Helpers.RPCApiHelper
import com.obneren.WeNanoLight.Helpers.TimeInHours
import com.obneren.WeNanoLight.Helpers.TransactionHelper
import com.obneren.WeNanoLight.Helpers.addKeyboardToggleListener
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.MarketItem
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.PrivateChat
import com.obneren.WeNanoLight.Models.ServerRequest
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotAnnotation
import com.obneren.WeNanoLight.Models.SpotChat
import com.obneren.WeNanoLight.Models.SpotChatSubscription
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.TwilioApiHelper
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.Models.spotSubscriber
import com.obneren.WeNanoLight.SafetyNet.SafetyNet
import com.obneren.WeNanoLight.ViewComponents.MarketItemList
import com.obneren.WeNanoLight.ViewComponents.SpotmessagesList
import com.squareup.picasso.Picasso
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.log
import kotlinx.android.synthetic.main.activity_spothub.*

/**
 * The spot hub screen: chat, gallery, market and payouts of one spot.
 *
 * Firestore listeners are held so that onStop can remove every one of them.
 *
 * Uploads spot content to Firebase Storage under "spot/<spotAccount>/". It then stores a SpotMedia
 * record and posts a SpotMessage for it through FirebaseHelper.
 *
 * It hosts the teleport, media-source and send-money popups. lastMedia and the teleport price and
 * cut are kept here so those popups and their listeners can read them. It also hosts the popups
 * for acting on a selected user and for administering that user within the spot, for requesting
 * verification and for reporting or removing messages and media, and the market item, alert and
 * disclaimer popups. The dim is applied before each popup is shown and cleared only by its
 * dismiss listener.
 */
class SpothubActivity() : AppCompatActivity(), Parcelable, OnMapReadyCallback {

    // Assigned only in onMapReady. onRestart checks isInitialized before it calls listenToIss, and
    // addIssOnMap, addSpotOnMap and addSpotCircle all read it, so none of them may run before the
    // map is ready.
    private lateinit var mMap: GoogleMap
    //view components
    private var issSpot: Marker? = null
    // At most one payout circle is kept here: addSpotCircle removes the previous circle before it
    // draws, so the map never shows two circles at once.
    private var selectedSpotCircle: Circle? = null
    private var willDonate: Boolean = false;
    // prepareTipRandom sets this true when it found at least one recent sender to tip, and false
    // when it found none.
    private var willTipRandom: Boolean = false;
    // Account IDs of the spot's moderators. It stays empty until the getModerators callback in
    // checkModerator replaces it, and that callback appends the host when missing. The report
    // popups, openSelectedUserPopup and showMarketItemPopup read it to decide who may remove,
    // administrate or edit.
    internal var moderators = ArrayList<String>()
    internal var members = ArrayList<String>()
    // IDs of reported messages. updateStyle replaces the whole list from getReportedMessages,
    // while reportPost appends the new ID locally so the list can redraw before the server read
    // comes back.
    internal var reportedMessages = ArrayList<String>()
    internal val nodeRequest = RPCApiHelper(this)
    // Set in onCreate from the intent or in the Parcel constructor. Nearly every method reads
    // spotAnnotation.spot, and reading this lateinit property before it is set throws
    // UninitializedPropertyAccessException.
    internal lateinit var spotAnnotation: SpotAnnotation
    // Holds the muted flag that toggleMute flips and setRightNavBar reads to pick the mute or
    // unmute icon.
    private lateinit var spotChat: SpotChat
    // Null until checkChatAvailability gets a price from the teleport check. payTeleport returns
    // without doing anything while it is null, and confirmTeleportPopup puts it into its text.
    internal var teleportPrice: Double? = null
    // Non-null means the user is subscribed to this chat. addStyle, toggleSubscription,
    // sendBasicMessage, setRightNavBar and updateSubscribers all branch on it, and
    // toggleSubscription sets it to null on unsubscribe.
    internal var spotChatSubscription: SpotChatSubscription? = null
    internal var spotMessage: SpotMessage? = null
    private var oldPinchScale: Float = 1.toFloat()
    internal var isMember: Boolean = false
    // Reset to false at the start of each checkChatAvailability run and copied into every message
    // that sendBasicMessage builds, so a message carries the result of the last availability
    // check.
    internal var isTeleported: Boolean = false
    // Like isTeleported, reset on every availability check; set true when the user is within
    // distancePayout of the spot, or when the distance is unknown and counts as -1.
    internal var isLocal: Boolean = false
    // Read by the market listing button and by payoutBtnAction to refuse banned users before
    // anything else is checked.
    internal var isBanned: Boolean = false
    internal val RPCHelper = RPCApiHelper(this)
    private var firstLaunch = true

    // Cached SafetyNet attestation result. getSafetyNetToken reuses it when it is not empty;
    // onStart, onRestart and addStyle reset it to empty, so a new attestation runs each time the
    // screen comes back.
    private var snToken = ""

    // Message list adapter built over spotMessages in onCreate. Taps go to
    // SpotMessageClickListener and long presses to showReportMessagePopup.
    internal lateinit var adapter: SpotmessagesList
    private lateinit var auth: FirebaseAuth
    // Like the other ListenerRegistration fields, removed and set to null in both onStop and
    // onDestroy; the ?. call skips a registration that is already null.
    internal var bansListener: ListenerRegistration? = null
    // Index into medias of the item that getRandomContent last showed. It is null before the first
    // pick, so the first pick never repeats its draw.
    private var currentMediaIndex: Int? = null
    lateinit var currentPhotoPath: String
    private var firebaseStore: FirebaseStorage? = null
    private var issListener: ListenerRegistration? = null
    private lateinit var itemLinearLayoutManager: LinearLayoutManager
    // The media item currently shown in the background. The tip button, the report button and the
    // delayed gallery label all act on it, and it stays null until getRandomContent has run at
    // least once.
    internal var lastMedia: SpotMedia? = null
    internal lateinit var linearLayoutManager: LinearLayoutManager
    internal lateinit var marketItemAdapter: MarketItemList
    private var mediaListener: ListenerRegistration? = null
    internal var memberListener: ListenerRegistration? = null
    private var messageViewDisplayed: Boolean = false
    // Reset to false on each early exit of payoutBtnAction, startPayout, enterPhoneNr and
    // verificationSuccessDialog, so the payout flow can be started again after a failure.
    internal var payoutInProgress: Boolean = false
    internal var payoutVerifyListener: ListenerRegistration? = null
    private lateinit var rootLayout: ConstraintLayout
    internal var spotListener: ListenerRegistration? = null
    // checkChatAvailability starts listenToSpotMessages only while this is null. Because onStop
    // sets it back to null, the next availability check after a restart listens again.
    internal var spotMessageListener: ListenerRegistration? = null
    /**
     * While this is null, every ?. chain in the uploads short-circuits. Nothing is uploaded or
     * recorded, and the user sees no message.
     */
    private var storageReference: StorageReference? = null
    private var teleportBtnDisplayed: Boolean = false
    private var teleportCut: Double? = null
    internal val fb = FirebaseHelper()
    // Starts the authentication step in sendDonation, sendToPerson, tipMedia and payTeleport; each
    // hands it a callback object that carries the amount, the seed and the target.
    private var authenticationHelper = AuthenticationHelper(this, this)
    // Request codes matched in onActivityResult and onRequestPermissionsResult. Each value must
    // differ from the others so a result is routed to exactly one branch.
    private val PICK_IMAGE_REQUEST = 71
    private val TAKE_PICTURE_REQUEST = 72
    private val RECORD_VIDEO_REQUEST = 73
    private val PERMISSION_REQUEST_CODE = 200
    internal val transactionHelper = TransactionHelper(this)
    internal val twillio = TwilioApiHelper(this)
    internal val serverRequest = ServerRequest(this)
    // The list the message adapter was built over. prepareTipRandom scans it for recent senders,
    // and the keyboard listener scrolls to its last index.
    internal var spotMessages = ArrayList<SpotMessage>()
    internal var marketItems = ArrayList<MarketItem>()
    // Rebuilt from scratch on every prepareTipRandom call, so it never carries senders over from
    // an earlier tap.
    private var recentUsers = ArrayList<String>()
    // Gallery items merged by ID from the media listener in setBackground. getRandomContent picks
    // from it, and its size controls the gallery buttons and setRightNavBarGallery.
    private var medias = ArrayList<SpotMedia>()
    // The application context is read when the activity object is constructed, so
    // WeNanoApp.instance must already exist then. It is used only to look up drawable IDs by name.
    private val c: Context = WeNanoApp.instance.applicationContext


    // Restores the three fields in the order writeToParcel wrote them. The !! on the first two
    // throws if the parcel held null there, and every other field keeps its initializer.
    constructor(parcel: Parcel) : this() {
        spotAnnotation = parcel.readParcelable<SpotAnnotation>(SpotAnnotation::class.java.classLoader)!!
        spotChat = parcel.readParcelable<SpotChat>(SpotChat::class.java.classLoader)!!
        spotChatSubscription = parcel.readParcelable(SpotChatSubscription::class.java.classLoader)
    }


    // Sets up the view for a signed-in user: storage references, the intent extras, both lists,
    // the map, the keyboard listener, the initial style and every click handler. The Firestore
    // listeners themselves start later, when onStart calls updateStyle.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before any synthetic property such as spothub_messagelist is read, since those
        // look up their views in this layout.
        setContentView(R.layout.activity_spothub)
        val authenticationHelper = AuthenticationHelper(this, this)
        // Keeps the soft keyboard closed when the screen opens, even though the message field
        // exists in the layout.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        val user = UserManager.user

        // Without a signed-in user nothing is set up and the activity finishes at once.
        if (user != null) {

            val storage = Firebase.storage
            val storageRef = storage.reference
            auth = FirebaseAuth.getInstance()
            firebaseStore = FirebaseStorage.getInstance()
            // storageReference becomes non-null only here, which is what lets addCameraPicture,
            // addLibraryPicture and addContentMovie upload anything.
            storageReference = FirebaseStorage.getInstance().getReference()

            // The !! makes a missing spotAnnotation or spotChat extra crash onCreate, while a
            // missing subscription extra simply leaves spotChatSubscription null, meaning not
            // subscribed.
            spotAnnotation = intent.getParcelableExtra<SpotAnnotation>("spotAnnotation")!!
            spotChat = intent.getParcelableExtra<SpotChat>("spotChat")!!
            spotChatSubscription =
                    intent.getParcelableExtra<SpotChatSubscription?>("spotChatSubscription")
            linearLayoutManager = LinearLayoutManager(this)
            itemLinearLayoutManager = LinearLayoutManager(this)

            // Messages and market items get separate layout managers, since one
            // LinearLayoutManager cannot serve two RecyclerViews.
            spothub_messagelist.layoutManager = linearLayoutManager
            spothub_itemlist.layoutManager = itemLinearLayoutManager
            marketItemAdapter = MarketItemList(marketItems)
            adapter = SpotmessagesList(spotMessages)
            // A tap on a message goes to SpotMessageClickListener with the storage root and the
            // user; a long press opens the report or remove popup for that message.
            adapter.setOnItemClick(SpotMessageClickListener(this, storageRef, user))
            adapter.setOnItemHold { v:SpotMessage -> showReportMessagePopup(v) }

            actionBar?.hide()
            spothub_messagelist.setAdapter(adapter)
            spothub_itemlist.setAdapter(marketItemAdapter)

            // Only warns when location permission is missing; setup carries on, and
            // checkChatAvailability later hides the input if no location is known.
            val locationHelper:LocationHelper = LocationHelper(this)
            var shard_check = locationHelper.checkPermission()
            Log.d("LOCATIONSHARD",shard_check.toString())
            if( !shard_check ) {
                spothub_infolabel.text = "You are not sharing your location, please enable location sharing to access chat and be able to get payouts"
            }

            // The map fragment is made non-clickable, so it only displays the spot and never
            // reacts to taps.
            val mapFragment =
                    supportFragmentManager.findFragmentById(R.id.map_spothub_iss) as SupportMapFragment
            mapFragment.getMapAsync(this)
            mapFragment.view?.isClickable = false

            // the map stays visible for this one spot account and for spots without an image
            if(spotAnnotation.spot.allowContent) mapFragment.view?.visibility = View.INVISIBLE
            else {
                // Hidden when the spot has its own image and is not the account that onMapReady
                // follows through listenToIss; these are also the spots for which onMapReady
                // returns without drawing anything.
                if( (spotAnnotation.spot.spotAccount != "nano_3fbrey95jwskz8zax1ssc5jzbih6gxfbtw4qwsn8pssxcnq7c87nx135bwxu") && (spotAnnotation.spot.spotImage != "") )
                    mapFragment.view?.visibility = View.INVISIBLE
                else
                    mapFragment.view?.visibility = View.VISIBLE
            }

            // The ANDROID_ID is stored as deviceID in shared prefs, where listenForBans,
            // updatePayoutStatus, isPayable and the uploads read it later.
            val androidId = Settings.Secure.getString(
                    this.contentResolver,
                    Settings.Secure.ANDROID_ID
            )

            WeNanoApp.sPrefs.deviceID = androidId
            // On each keyboard change the list jumps to the newest message, and the bottom buttons
            // and the info label hide while the keyboard is open and return when it closes.
            addKeyboardToggleListener(this, { isKeyboardOpen ->
                linearLayoutManager.scrollToPosition(spotMessages.size -1)
                spothub_bottom_btn_regular.visibility = if(isKeyboardOpen) View.GONE else  View.VISIBLE
                spothub_infolabel.visibility = if(isKeyboardOpen) View.GONE else  View.VISIBLE
            })

            // The host is added to the spot's moderators each time this screen is created for
            // them.
            if(user.accountID == spotAnnotation.spot.hostAccount){
               fb.addModerator(spotAnnotation.spot, user.person )
            }

            // addStyle sets the initial view state and starts the background; handleListeners then
            // wires the controls that act on that state.
            addStyle()
            handleListeners()
        } else {
            finish()
        }
    }

    // Removes the same registrations as onStop; each field is set to null so a later removal is
    // skipped by its ?. call.
    override fun onDestroy() {
        super.onDestroy()
        spotMessageListener?.remove()
        spotMessageListener = null
        spotListener?.remove()
        spotListener = null
        payoutVerifyListener?.remove()
        payoutVerifyListener = null
        bansListener?.remove()
        bansListener = null
        issListener?.remove()
        issListener = null
        mediaListener?.remove()
        mediaListener = null
        memberListener?.remove()
        memberListener = null
        // onStart, onRestart and onResume set this app-wide value to the spot's account; onPause,
        // onStop and onDestroy clear it.
        WeNanoApp.currentSpotChat = null
    }


    // updateStyle starts again the reads and listeners that the previous onStop removed.
    override fun onStart() {
        super.onStart()
        updateStyle()
        // An empty token makes the next payout run a new SafetyNet attestation.
        snToken = ""

        WeNanoApp.currentSpotChat = spotAnnotation.spot.spotAccount
    }

    // When the screen returns from stopped, Android calls onRestart, then onStart and onResume, so
    // updateStyle runs three times in a row and each run calls the Firebase helpers again.
    override fun onRestart() {
        super.onRestart()
        snToken = ""
        updateStyle()
        // Called again because onStop removed mediaListener, the only source that refills medias.
        setBackground()
        // onStop removed the ISS listener; onMapReady, which started it, does not run again.
        if (::mMap.isInitialized && spotAnnotation.spot.spotAccount == "nano_3fbrey95jwskz8zax1ssc5jzbih6gxfbtw4qwsn8pssxcnq7c87nx135bwxu") listenToIss()
        WeNanoApp.currentSpotChat = spotAnnotation.spot.spotAccount
    }

    // Marks this spot's chat as the open one again whenever the screen comes to the foreground.
    override fun onResume() {
        super.onResume()
        updateStyle()
        WeNanoApp.currentSpotChat = spotAnnotation.spot.spotAccount
    }

    // Hides the background video and, when the shown item is a movie or video, drops lastMedia so
    // tip and report have nothing to act on until getRandomContent picks again.
    override fun onPause() {
        super.onPause()
        val nanoSpotsBackgroundVideo = findViewById<VideoView>(R.id.spothub_background_video)
        nanoSpotsBackgroundVideo.visibility = View.INVISIBLE
        if (lastMedia?.mediaType == "movie") {

            lastMedia = null
        } else if  (lastMedia?.mediaType == "video"){

            lastMedia = null
        }

        val nanoSpotsBackgroundVideo2 = findViewById<VideoView>(R.id.spothub_background_video)
        // Puts the plain background colour behind the video view; the prepared listener set at the
        // end of handleListeners makes it transparent again once a video is ready.
        nanoSpotsBackgroundVideo2.background = getDrawable(R.color.LT_primaryBackground)

        WeNanoApp.currentSpotChat = null
    }

    // Repeats the video reset of onPause, then removes every Firestore registration so no callback
    // touches the screen while it is stopped.
    override fun onStop() {

        super.onStop()
        val nanoSpotsBackgroundVideo = findViewById<VideoView>(R.id.spothub_background_video)
        nanoSpotsBackgroundVideo.visibility = View.INVISIBLE
        if (lastMedia?.mediaType == "movie") {

            lastMedia = null
        } else if  (lastMedia?.mediaType == "video"){

            lastMedia = null
        }

        val nanoSpotsBackgroundVideo2 = findViewById<VideoView>(R.id.spothub_background_video)
        nanoSpotsBackgroundVideo2.background = getDrawable(R.color.LT_primaryBackground)

        // Once spotMessageListener is null, the next checkChatAvailability run starts a fresh
        // message listener.
        spotMessageListener?.remove()
        spotMessageListener = null
        spotListener?.remove()
        spotListener = null
        payoutVerifyListener?.remove()
        payoutVerifyListener = null
        bansListener?.remove()
        bansListener = null
        issListener?.remove()
        issListener = null
        mediaListener?.remove()
        mediaListener = null
        memberListener?.remove()
        memberListener = null
        WeNanoApp.currentSpotChat = null
    }



    // Sets the first view state before any server data arrives: input and teleport button hidden,
    // subscription label from the intent extra, background started and market list hidden.
    private fun addStyle() {

        // Send is the editor action; the editor listener in handleListeners calls sendBasicMessage
        // for IME_ACTION_SEND, and the raw input type keeps sentence capitals, autocorrect and
        // multi-line wrapping.
        findViewById<EditText>(R.id.spothub_message_et).imeOptions = EditorInfo.IME_ACTION_SEND
        findViewById<EditText>(R.id.spothub_message_et).setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        setRightNavBar()

        findViewById<TextView>(R.id.spothub_header).text = spotAnnotation.spot.title.toString()

        // The input starts hidden; checkChatAvailability shows it only once chat access is
        // confirmed.
        hideTextInput(true)

        findViewById<TextView>(R.id.spothub_teleport_btn).visibility = View.GONE

        findViewById<TextView>(R.id.spothub_infolabel).visibility = View.VISIBLE

        // The button image and label start in the subscribed state when a subscription extra
        // arrived; otherwise only the label changes and the image stays as set by the layout.
        if (spotChatSubscription != null) {
            findViewById<TextView>(R.id.spothub_bottom_subscribetext).text = "unsubscribe from chat"
            val id = c.resources.getIdentifier("unsubscribe_hub_btn", "drawable", c.packageName)
            findViewById<ImageView>(R.id.spothub_subscribe_btn).setImageResource(id);
        } else {
            findViewById<TextView>(R.id.spothub_bottom_subscribetext).text = "subscribe to chat"
        }

        // Clears any cached SafetyNet token, as onStart and onRestart also do.
        snToken = ""

        setBackground()


        // The market list starts hidden; the chip listener shows it when the marketplace chip is
        // checked.
        findViewById<RecyclerView>(R.id.spothub_itemlist).visibility = View.INVISIBLE

    }

    // Refreshes everything that depends on the server: subscriber count, spot, ban and member
    // listeners, payout verification, user status and chat availability, moderator state, reported
    // messages and, when that chip is checked, the market. Each call starts every read again.
    fun updateStyle() {


        updateSubscribers()

        listenToSpot()
        listenForBans()
        listenForMembers()
        checkVerification()
        // checkChatAvailability runs only on a true result, so on any other outcome the input
        // keeps whatever state it had before.
        checkUserStatus { successful ->
            if (successful) {
                checkChatAvailability()
            }
        }
        checkModerator()

        // The list is replaced and then the whole message list is redrawn, not one item.
        fb.getReportedMessages(spotAnnotation.spot) { messages ->
            Log.d("ReportedMessage:","reportedMessages")
            reportedMessages = messages
            findViewById<RecyclerView>(R.id.spothub_messagelist).adapter?.notifyDataSetChanged()
        }

        // The chat/market chip group appears only for spots with a marketplace.
        if (spotAnnotation.spot.hasMarketplace) {
            findViewById<ChipGroup>(R.id.spothub_selection_cg).visibility = View.VISIBLE
        } else {
            findViewById<ChipGroup>(R.id.spothub_selection_cg).visibility = View.GONE
        }

        // When the market chip is already checked the items are fetched again here, since the chip
        // listener fires only when the checked chip changes.
        if (findViewById<ChipGroup>(R.id.spothub_selection_cg).checkedChipId == findViewById<Chip>(R.id.spothub_selection_marketplace).id) {
            getMarketItems()
            updateMarketUI()
        }
    }

    // Spots that take shared content cycle through their media; other spots show their fixed image.
    fun setBackground() {

        var storage = Firebase.storage
        var storageRef = storage.reference
        val context = WeNanoApp.instance.applicationContext

        // Spots with shared content, and spots that require content for payouts, both take the
        // media branch.
        if (spotAnnotation.spot.allowContent == true || spotAnnotation.spot.payoutContentRequirement == true) {

            Log.d("BACKGROUNd","THIS IS THE WAY")

            // The callback can fire on every media change. Each time, it merges the media into the list by ID and
            // picks new content.
            fb.listenToSpotMedia(spotAnnotation.spot) { listener, list ->

                mediaListener = listener
                // Items from the new list replace any old item with the same ID, and old items
                // missing from it stay. With medias A, B and a list B', C the result is A, B', C.
                medias = ArrayList(medias.filter { m -> list.none { it.ID == m.ID } } + list)
                // Content is picked only for a non-empty list, since getRandomContent indexes into
                // medias.
                if (medias.size > 0) {

                    getRandomContent()
                }
            }
        } else if (spotAnnotation.spot.spotImage != "" && spotAnnotation.spot.spotAccount != "nano_3fbrey95jwskz8zax1ssc5jzbih6gxfbtw4qwsn8pssxcnq7c87nx135bwxu") {

            // A spot with its own image shows it as a still picture and hides the video view.
            val nanoSpotsBackgroundImage = findViewById<ImageView>(R.id.spothub_background_image)
            nanoSpotsBackgroundImage.visibility = View.VISIBLE

            val nanoSpotsBackgroundVideo = findViewById<VideoView>(R.id.spothub_background_video)
            nanoSpotsBackgroundVideo.visibility = View.GONE

            // spotImage is a Storage path, so the download URL is fetched first and Picasso loads
            // the picture from that URL.
            val spotImageRef = storageRef.child(spotAnnotation.spot.spotImage)

            spotImageRef.downloadUrl.addOnSuccessListener(OnSuccessListener<Uri> { uri ->

                Picasso.get().load(uri).into(findViewById<ImageView>(R.id.spothub_background_image))

            })

        } else {

            // Every other spot clears the background image to transparent, which leaves the map
            // fragment behind it visible wherever onCreate showed it.
            findViewById<ImageView>(R.id.spothub_background_image).setImageResource(android.R.color.transparent)
        }
    }


    // Picks an item from medias that differs from the one shown when possible, shows it as a
    // picture or a video, and writes who shared it and how long ago into the info label.
    fun getRandomContent() {

        var storage = Firebase.storage
        var storageRef = storage.reference
        val context = WeNanoApp.instance.applicationContext

        // random() on an empty range throws NoSuchElementException, so medias must not be empty
        // when this runs; setBackground checks its size before calling.
        var currentIndex = medias.indices.random()

        // Pick a different item than the one currently shown, if there is more than one
        while(currentIndex == currentMediaIndex && medias.size > 1) {
            // With three items and index 1 showing, draws repeat until 0 or 2 comes up; with one
            // item the loop is skipped and the same item is shown again.
            currentIndex = medias.indices.random()
        }

        // Stored before anything loads, so the next call avoids this index even if the image never
        // arrives.
        currentMediaIndex = currentIndex
        val randomMedia = medias[currentIndex]

        // Pauses any running video first, so it does not keep playing behind a new picture.
        findViewById<VideoView>(R.id.spothub_background_video).pause()

        var friendlyTime = ""

        // Any type other than "image" takes the video branch, including both "video" and "movie".
        if (randomMedia.mediaType == "image") {

            val nanoSpotsBackgroundImage = findViewById<ImageView>(R.id.spothub_background_image)
            nanoSpotsBackgroundImage.visibility = View.VISIBLE

            val nanoSpotsBackgroundVideo = findViewById<VideoView>(R.id.spothub_background_video)
            nanoSpotsBackgroundVideo.visibility = View.GONE

            var spotImageRef = storageRef.child(randomMedia.url)

            spotImageRef.downloadUrl.addOnSuccessListener(OnSuccessListener<Uri> { uri ->

                Picasso.get().load(uri).into(findViewById<ImageView>(R.id.spothub_background_image))

            })

            // timeUploaded is in seconds, so the current millisecond time is divided by 1000
            // first. With now at 10000 seconds and an upload at 6400, convertFromDuration gets
            // 3600.
            var timeAgo = (System.currentTimeMillis() / 1000.0) - randomMedia.timeUploaded
            friendlyTime += CommonHelper().convertFromDuration(timeAgo)

            findViewById<TextView>(R.id.spothub_infolabel).text = "This picture was shared by " + randomMedia.owner.nickName + " " + friendlyTime + " ago"
        } else {

            val nanoSpotsBackgroundImage = findViewById<ImageView>(R.id.spothub_background_image)
            nanoSpotsBackgroundImage.visibility = View.GONE

            val nanoSpotsBackgroundVideo = findViewById<VideoView>(R.id.spothub_background_video)
            nanoSpotsBackgroundVideo.visibility = View.VISIBLE

            // configureVideoView fetches the download URL asynchronously, so the video appears
            // only once that URL has resolved.
            configureVideoView(randomMedia)

            var timeAgo = (System.currentTimeMillis() / 1000.0) - randomMedia.timeUploaded
            friendlyTime += CommonHelper().convertFromDuration(timeAgo)

            findViewById<TextView>(R.id.spothub_infolabel).text = "This video was shared by " + randomMedia.owner.nickName + " " + friendlyTime + " ago"
        }
        // lastMedia is set before the picture or video has loaded, so tip and report act on this
        // item right away.
        lastMedia = randomMedia
    }

    // Switches between chat and gallery. Gallery mode hides chat chrome, shows the content bar and
    // decides whether the user may upload; leaving it restores chat and reruns updateStyle.
    fun toggleGalleryMode(galleryMode:Boolean) {
        val mRecyclerView = findViewById<RecyclerView>(R.id.spothub_messagelist)
        // 0 is View.VISIBLE, so leaving gallery mode shows the list, top bar, bottom bar,
        // subscriber count and payout total again.
        mRecyclerView.visibility = when (!galleryMode){true -> 0 else -> View.GONE}
        val topBar = findViewById<View>(R.id.spothub_topbar)
        topBar.visibility = when(!galleryMode){true -> 0 else -> View.GONE }
        val bottomBar = findViewById<View>(R.id.spothub_bottombar)
        bottomBar.visibility = when(!galleryMode){true -> 0 else -> View.GONE }
        val subscribers = findViewById<TextView>(R.id.spothub_subscribers)
        subscribers.visibility =  when(!galleryMode){true -> 0 else -> View.GONE }
        val payedOut = findViewById<TextView>(R.id.spothub_payedout)
        payedOut.visibility =  when(!galleryMode){true -> 0 else -> View.GONE }

        // In gallery mode the keyboard closes and the right button becomes the random-content
        // button, shown only with two or more items.
        if (galleryMode) {

            val messageInput = findViewById<EditText>(R.id.spothub_message_et)
            hideKeyboard(messageInput)
            setRightNavBarGallery()
            findViewById<TextView>(R.id.spothub_header).text = this.spotAnnotation.spot.title + " Gallery"
            findViewById<View>(R.id.spothub_bottom_btn_admin).visibility = INVISIBLE
            findViewById<View>(R.id.spothub_bottom_btn_regular).visibility = INVISIBLE
            findViewById<View>(R.id.spothub_bottom_btn_content).visibility = VISIBLE
            findViewById<View>(R.id.spothub_alpha_layer_topview).visibility = INVISIBLE
            findViewById<View>(R.id.spothub_alpha_layer_bottomview).visibility = INVISIBLE
            findViewById<View>(R.id.spothub_alpha_layer_bottomview_content).visibility = VISIBLE
            findViewById<View>(R.id.spothub_alpha_layer_topview_content).visibility = VISIBLE
            hideTextInput(hide = true)


            // Without a known location the rest of gallery setup is skipped, including the upload
            // checks, the close button and the tip and report buttons.
            val currentLocation = WeNanoApp.currentLocationObject ?: return
            val currentCoord = LatLng(
                currentLocation.latitude,
                currentLocation.longitude
            )

            // An unknown distance becomes -1, which is never above a non-negative distancePayout
            // and so counts as in range. With distancePayout 200, a user 350 m away sees No
            // Upload, while one at 150 m goes on to the one-day check.
            val distance = distanceCurToSpot(
                spotAnnotation.coordinate,
                currentCoord
            )?.toLong()?: -1L
            Log.d("DISTANCE??","$distance, ${spotAnnotation.spot.distancePayout}")
            if (distance > spotAnnotation.spot.distancePayout) {
                findViewById<TextView>(R.id.spothub_bottom_uploadcontent_btn).text = "No Upload"
                findViewById<TextView>(R.id.spothub_bottom_uploadcontent_btn).isEnabled = false
                findViewById<TextView>(R.id.spothub_bottom_uploadcontent_text).text = "out of range to upload content"


            } else {
                // one upload per spot every 86400 seconds (one day)
                fb.hasUploadedContentRecently(
                    spotAnnotation.spot,
                    86400.0
                ) { hasUploadedRecently, media ->
                    if (hasUploadedRecently) {
                        findViewById<TextView>(R.id.spothub_bottom_uploadcontent_btn).text = "No Upload"
                        findViewById<TextView>(R.id.spothub_bottom_uploadcontent_btn).isEnabled = false
                        findViewById<TextView>(R.id.spothub_bottom_uploadcontent_text).text = "One day between uploads"
                    } else {
                        findViewById<TextView>(R.id.spothub_bottom_uploadcontent_btn).text = "Share"
                        findViewById<TextView>(R.id.spothub_bottom_uploadcontent_btn).isEnabled = true
                        findViewById<TextView>(R.id.spothub_bottom_uploadcontent_text).text = "share content to this spot"
                    }
                }
            }


            // In gallery mode the close button returns to chat instead of finishing; leaving
            // gallery mode sets it back to finish.
            findViewById<Button>(R.id.spothub_close_btn).setOnClickListener {
                toggleGalleryMode(galleryMode = false)

            }

            // With no media there is nothing to tip or report, so those controls are hidden.
            if (medias.size == 0) {
                findViewById<TextView>(R.id.spothub_infolabel).text = "This is the Gallery. Be the first one to share something now!"
                findViewById<ImageView>(R.id.spothub_tipcontent_btn).visibility = GONE
                findViewById<TextView>(R.id.spothub_bottom_tipcontent_text).visibility = GONE
                findViewById<TextView>(R.id.spothub_bottom_reportcontent_txt).visibility = GONE
                findViewById<ImageView>(R.id.spothub_reportcontent_btn).visibility = GONE

            } else {
                // With at least one item the tip and report controls show again, since they act on
                // lastMedia.
                findViewById<ImageView>(R.id.spothub_tipcontent_btn).visibility = VISIBLE
                findViewById<TextView>(R.id.spothub_bottom_tipcontent_text).visibility = VISIBLE
                findViewById<TextView>(R.id.spothub_bottom_reportcontent_txt).visibility = VISIBLE
                findViewById<ImageView>(R.id.spothub_reportcontent_btn).visibility = VISIBLE

                findViewById<TextView>(R.id.spothub_infolabel).text =
                    "Get random content by tapping the top right button, or share something if you want!"

                // After 6 seconds the label switches from the hint to the sharer of the current
                // item. The runnable fires even if gallery mode was left in the meantime, and does
                // nothing while lastMedia is null.
                Handler().postDelayed({
                    lastMedia?.let {
                        val distance: TimeInHours = CommonHelper().convertFromDuration(System.currentTimeMillis() / 1000.0 - it.timeUploaded)
                        findViewById<TextView>(R.id.spothub_infolabel).text =
                            "This picture was shared by ${(it.owner.nickName)} $distance ago"
                    }


                }, 6000)

            }


        } else{
            // Leaving gallery restores the title, the chat overlays and the finishing close
            // button; updateStyle then reruns the server checks, which also bring back the input
            // through checkChatAvailability.
            findViewById<TextView>(R.id.spothub_header).text = spotAnnotation.spot.title.toString()
            findViewById<View>(R.id.spothub_bottom_btn_content).visibility = INVISIBLE
            findViewById<View>(R.id.spothub_alpha_layer_topview).visibility = VISIBLE
            findViewById<View>(R.id.spothub_alpha_layer_bottomview).visibility = VISIBLE
            findViewById<View>(R.id.spothub_alpha_layer_bottomview_content).visibility = INVISIBLE
            findViewById<View>(R.id.spothub_alpha_layer_topview_content).visibility = INVISIBLE

            findViewById<Button>(R.id.spothub_close_btn).setOnClickListener {

                finish()

            }
            updateStyle()
            setRightNavBar()

        }


    }

/*___ Background and UI ___*/

    // Wires up the click, touch, focus and editor listeners of the Spot hub screen.
    fun handleListeners() {

        // Outside gallery mode the close button leaves the screen; toggleGalleryMode swaps this
        // handler while the gallery is shown.
        findViewById<Button>(R.id.spothub_close_btn).setOnClickListener {
            finish()
        }

        // The right nav button toggles mute; setRightNavBar keeps its icon in step with
        // spotChat.muted.
        findViewById<ImageView>(R.id.spothub_notification_btn).setOnClickListener {

            toggleMute()
        }
        // The same top right view serves as the random-content button in gallery mode, where
        // setRightNavBarGallery makes it visible.
        findViewById<ImageView>(R.id.spothub_randomcontent_btn).setOnClickListener {

            getRandomContent()
        }

        findViewById<ImageView>(R.id.spothub_sendmessage_btn).setOnClickListener {

            sendBasicMessage()
        }

        // Teleport and payout taps are handled by listener classes that receive this activity and
        // call back into its internal members.
        findViewById<TextView>(R.id.spothub_teleport_btn).setOnClickListener(TeleportClickListener(this))

        findViewById<TextView>(R.id.spothub_bottom_payout_btn).setOnClickListener(PayoutClickListener(this))

        // A null person means the money goes to the spot itself, and openSendMoneyPopup shows the
        // spot's title for it.
        findViewById<ImageView>(R.id.spothub_donate_btn).setOnClickListener {
            openSendMoneyPopup(null, false, false)
        }

        // Chooses a recent sender at random; with none, only the info label changes.
        findViewById<ImageView>(R.id.spothub_tiprandom_btn).setOnClickListener {
            prepareTipRandom()
        }

        findViewById<ImageView>(R.id.spothub_spotinfo_btn).setOnClickListener {
            goToSpotinfo()
        }

        findViewById<ImageView>(R.id.spothub_subscribe_btn).setOnClickListener {
            toggleSubscription()
        }


        // Tipping needs both a shown media item and a signed-in user; tapping on one's own content
        // only sets the info label.
        findViewById<ImageView>(R.id.spothub_tipcontent_btn).setOnClickListener {

            lastMedia?.let {
                UserManager.user?.let{ userDetails ->
                    if (it.owner.account == userDetails.accountID) {
                        findViewById<TextView>(R.id.spothub_infolabel).text = "You can not tip your own content"
                        return@setOnClickListener
                    } else {
                        openSendMoneyPopup(it.owner, false, true)
                    }
                }
            }
        }

        // Reporting acts on whatever lastMedia holds; with nothing shown the tap does nothing.
        findViewById<ImageView>(R.id.spothub_reportcontent_btn).setOnClickListener {


            lastMedia?.let {
                    showReportContentPopup(it)
            }
        }

        // The message field gets a focus listener object that performs no action.
        findViewById<EditText>(R.id.spothub_message_et).onFocusChangeListener = NoOpFocusListener

        // Returning true consumes every editor action, including ones other than Send, so the
        // default IME handling never runs for this field.
        findViewById<EditText>(R.id.spothub_message_et).setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                when (actionId) {
                    EditorInfo.IME_ACTION_SEND -> {
                        sendBasicMessage()
                    }
                }
                return true
            }
        })

        // toggleAdmin(true) opens the mod room with this screen's three extras.
        findViewById<ImageView>(R.id.spothub_admin_btn).setOnClickListener {

            toggleAdmin(true)
        }

        // With camera permission the Intro, Rules and source-type popups follow one another
        // through showAlertPopup tags; without it only the permission request is made, and nothing
        // continues after the result, so the user taps again.
        findViewById<TextView>(R.id.spothub_bottom_uploadcontent_btn).setOnClickListener {
            if (this.checkPermission())
            {
                this.showAlertPopup("Share Something?", "We here at WeNano recognize that this year was unique in its challenges presented to people around the world. As the Calendar year comes to close we find ourselves looking to the next year with hope and excitement for what we can do to spread good will to as many people as we can. \n \n  In this Spot we invite users to share a picture that celebrates the happiness you hope to see continue in the coming year. \n \n Whether it be end of year celebrations or life events from the previous 12 months, Help us end this year and start the next with a reminder of the many great things that this world has to offer when we allow ourselves to find the good.", "Intro", "Continue")

            } else {
                this.requestPermission()
            }

        }

        // Opens the system picker; the chosen image comes back through onActivityResult and goes
        // to addLibraryPicture.
        findViewById<ImageView>(R.id.spothub_backgroundimage_btn).setOnClickListener {
            this.launchGallery()
        }

        // A VideoView keeps a single prepared listener, so the one set at the end of this method
        // is the one that stays in place.
        findViewById<VideoView>(R.id.spothub_background_video).setOnPreparedListener(LoopingOffListener)

        // Spots with a content requirement ask for a picture or video first, which needs camera
        // permission; all others go straight to the request-verification popup.
        findViewById<TextView>(R.id.spothub_bottom_verification_btn).setOnClickListener {

            if (this.spotAnnotation.spot.payoutContentRequirement)
            {
                if (this.checkPermission())
                {
                    this.showAlertPopup("Additional Verification", "This Spot requires additional verification in the form of a picture or a short video. Make sure you are in a location where you can easily document your location before continuing", "VerificationContent", "Continue")

                } else {
                    this.requestPermission()
                }
            } else {
                this.confirmVerifyRequestPopup()
            }

        }

        // The chat chip brings back the message list and refreshes server state; the market chip
        // shows the items, fetches them and hides the chat input. Any other ID, such as none
        // checked, changes nothing.
        findViewById<ChipGroup>(R.id.spothub_selection_cg).setOnCheckedChangeListener(object: ChipGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: ChipGroup?, checkedId: Int) {

                if (checkedId == findViewById<Chip>(R.id.spothub_selection_chat).id) {
                    findViewById<RecyclerView>(R.id.spothub_messagelist).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.spothub_itemlist).visibility = View.INVISIBLE
                    this@SpothubActivity.updateStyle()
                    findViewById<TextView>(R.id.spothub_list_marketitem_btn).visibility = View.INVISIBLE
                } else if (checkedId == findViewById<Chip>(R.id.spothub_selection_marketplace).id) {
                    findViewById<RecyclerView>(R.id.spothub_messagelist).visibility = View.INVISIBLE
                    findViewById<RecyclerView>(R.id.spothub_itemlist).visibility = View.VISIBLE
                    findViewById<VideoView>(R.id.spothub_background_video).visibility = View.INVISIBLE

                    this@SpothubActivity.getMarketItems()
                    this@SpothubActivity.updateMarketUI()

                    this@SpothubActivity.hideTextInput(true)

                    findViewById<TextView>(R.id.spothub_list_marketitem_btn).visibility = View.VISIBLE
                }
            }
        })
        // Listing needs a user and a known location; without either the tap does nothing at all.
        findViewById<TextView>(R.id.spothub_list_marketitem_btn).setOnClickListener {
            Log.d("MARKET", "TAPPING BTN")
            UserManager.user?.let{userDetails ->
                WeNanoApp.currentLocationObject?.let{
                    val latLong = LatLng(it.latitude, it.longitude)
                    // Unknown distance counts as in range
                    var distanceToSpot = -1L
                    this@SpothubActivity.distanceCurToSpot(this@SpothubActivity.spotAnnotation.coordinate, latLong)?.let {distance ->
                        distanceToSpot = distance.toLong()
                    }
                    // An unknown distance stays at -1 and passes. With distancePayout 100, listing
                    // is refused beyond 300 m.
                    if (distanceToSpot > (this@SpothubActivity.spotAnnotation.spot.distancePayout*3))
                    {
                        this@SpothubActivity.showAlertPopup("Out Of Range!", "You need to be within 3x range of the Spot to list an item at this SpotMarket", "", "Close")
                        return@setOnClickListener
                    }

                    // The range check runs before the ban check, so a banned user out of range
                    // sees the range message.
                    if (this@SpothubActivity.isBanned)
                    {
                        this@SpothubActivity.showAlertPopup("Banned From Spot", "You are banned from this Spot and not able to list item for sale at the SpotMarket. Contact moderatores if you have any questions", "", "Close")
                        return@setOnClickListener
                    }

                    val listActivity = Intent(this@SpothubActivity, ListItemActivity::class.java)


                    // A fresh UUID becomes the new item's code; ListItemActivity gets the blank
                    // item, the spot and isNew true.
                    val itemCode = UUID.randomUUID().toString()

                    Log.d("MARKET", "TAPPING BTN")
                    val newItem = MarketItem(itemCode, this@SpothubActivity.spotAnnotation.spot.spotAccount, userDetails.accountID, "","",1,0.0, 0.0, 0.0, "",true, false, 0.0, "", false)

                    listActivity.putExtra("marketItem", newItem)

                    listActivity.putExtra("spot", this@SpothubActivity.spotAnnotation.spot)

                    listActivity.putExtra("isNew", true)
                    this@SpothubActivity.startActivity(listActivity)

                }
            }

        }

        // One detector serves the message list and every background layer, so a pinch anywhere
        // moves the same overlay alpha.
        val detector = ScaleGestureDetector(this@SpothubActivity, object :
            ScaleGestureDetector.SimpleOnScaleGestureListener(){
            // Starts from the overlay's alpha at setup time and from then on changes only through
            // onScale, so values set elsewhere on the overlay are not picked up.
            var alpha = findViewById<View>(R.id.spothub_alpha_layer_view).alpha

            // At the end of a pinch an overlay alpha below 0.1 counts as pinched out: chat hides
            // and content spots enter gallery mode; otherwise chat returns and server state
            // refreshes.
            override fun onScaleEnd(detector: ScaleGestureDetector?) {
                super.onScaleEnd(detector)
                Log.d("SCALE", "ENDED")

                if (findViewById<View>(R.id.spothub_alpha_layer_view).alpha < 0.1f)
                {
                    findViewById<RecyclerView>(R.id.spothub_messagelist).visibility = View.INVISIBLE
                    if (this@SpothubActivity.spotAnnotation.spot.allowContent)
                    {
                        toggleGalleryMode(true)
                    }

                    findViewById<TextView>(R.id.spothub_teleport_btn).visibility = View.INVISIBLE

                } else {
                    findViewById<RecyclerView>(R.id.spothub_messagelist).visibility = View.VISIBLE
                    if (this@SpothubActivity.spotAnnotation.spot.allowContent)
                    {
                        toggleGalleryMode(false)
                    }

                    this@SpothubActivity.updateStyle()
                }

                super.onScaleEnd(detector)
            }
            override fun onScale(detector: ScaleGestureDetector): Boolean {

                // Pinching in raises the overlay alpha, pinching out lowers it. Each factor is
                // relative to the previous event, so it is compared with 1.
                if (detector.scaleFactor < 1f)
                {
                    // Each scale event moves the alpha by 0.02, so going from 1 to 0 takes 50
                    // events; the result is clamped to the 0 to 1 range below.
                    alpha += 0.02f
                } else {
                    alpha -= 0.02f
                }

                // Recorded after each event; the alpha step above compares the factor with 1, not
                // with this stored value.
                this@SpothubActivity.oldPinchScale = detector.scaleFactor

                if (alpha > 1f)
                {
                    alpha = 1f
                }

                if (alpha < 0f)
                {
                    alpha = 0f
                }

                findViewById<View>(R.id.spothub_alpha_layer_view).alpha = alpha
                // The top and bottom bars never drop below 0.8 alpha and follow the overlay only
                // when it is above that.
                if (alpha > 0.8f)
                {
                    findViewById<View>(R.id.spothub_alpha_layer_topview).alpha = alpha
                    findViewById<View>(R.id.spothub_alpha_layer_bottomview).alpha = alpha
                } else {
                    findViewById<View>(R.id.spothub_alpha_layer_topview).alpha = 0.8f
                    findViewById<View>(R.id.spothub_alpha_layer_bottomview).alpha = 0.8f
                }

                // During the pinch the list hides as soon as alpha drops below 0.1; gallery mode
                // itself is entered only in onScaleEnd.
                if (findViewById<View>(R.id.spothub_alpha_layer_view).alpha < 0.1f)
                {
                    findViewById<RecyclerView>(R.id.spothub_messagelist).visibility = View.INVISIBLE

                    if (this@SpothubActivity.spotAnnotation.spot.allowContent)
                    {
                    }

                } else {
                    findViewById<RecyclerView>(R.id.spothub_messagelist).visibility = View.VISIBLE
                    if (this@SpothubActivity.spotAnnotation.spot.allowContent)
                    {
                        findViewById<View>(R.id.spothub_alpha_layer_topview).visibility = View.VISIBLE
                        findViewById<View>(R.id.spothub_alpha_layer_bottomview).visibility = View.VISIBLE

                        findViewById<View>(R.id.spothub_alpha_layer_bottomview_content).visibility = View.INVISIBLE
                        findViewById<View>(R.id.spothub_alpha_layer_topview_content).visibility = View.INVISIBLE
                    }
                }

                return super.onScale(detector)
            }
        })

        // The detector is passed to a touch listener object on each touchable layer, so pinches
        // over the list, overlay, image or video all reach it.
        findViewById<RecyclerView>(R.id.spothub_messagelist).setOnTouchListener(PinchTouchListener(detector))

        findViewById<View>(R.id.spothub_alpha_layer_view).setOnTouchListener (AlphaLayerPinchTouchListener(detector))

        // A tap on the overlay toggles play and pause, but only while the video view is visible.
        findViewById<View>(R.id.spothub_alpha_layer_view).setOnClickListener{
            if (findViewById<VideoView>(R.id.spothub_background_video).visibility == View.VISIBLE)
            {
                if (findViewById<VideoView>(R.id.spothub_background_video).isPlaying) {
                    findViewById<VideoView>(R.id.spothub_background_video).pause()
                } else {
                    Log.d("VIDEO", "Tapping")
                    findViewById<VideoView>(R.id.spothub_background_video).start()
                }

            }
        }

        findViewById<ImageView>(R.id.spothub_background_image).setOnTouchListener(ImageLayerPinchTouchListener(detector))

        findViewById<VideoView>(R.id.spothub_background_video).setOnTouchListener(VideoLayerPinchTouchListener(detector))



        // The video view itself also toggles playback on tap, without the visibility check the
        // overlay uses.
        findViewById<VideoView>(R.id.spothub_background_video).setOnClickListener{
            if (findViewById<VideoView>(R.id.spothub_background_video).isPlaying) {
                findViewById<VideoView>(R.id.spothub_background_video).pause()
            } else {
                Log.d("VIDEO", "Tapping")
                findViewById<VideoView>(R.id.spothub_background_video).start()

            }
        }

        // Once a video is prepared the view's background turns transparent so the frames show;
        // onPause and onStop put the solid colour back.
        findViewById<VideoView>(R.id.spothub_background_video).setOnPreparedListener(object : MediaPlayer.OnPreparedListener{

            override fun onPrepared(mp: MediaPlayer?) {
                findViewById<VideoView>(R.id.spothub_background_video).setBackground(getDrawable(R.color.zxing_transparent))
            }
        })
    }

    // hide false still keeps the input hidden when the message list is not visible, so the input
    // never shows over the gallery or the market list.
    fun hideTextInput(hide: Boolean){
        if(hide){
            val editText: EditText = findViewById(R.id.spothub_message_et)
            editText.visibility = View.INVISIBLE

            val button: ImageView = findViewById(R.id.spothub_sendmessage_btn)
            button.visibility = View.INVISIBLE

            val background: View = findViewById(R.id.spothub_sendmessage_background)
            background.visibility = View.INVISIBLE

        }else{

            val listview: RecyclerView = findViewById(R.id.spothub_messagelist)
            if(listview.visibility == View.VISIBLE){
                val editText: EditText = findViewById(R.id.spothub_message_et)
                editText.visibility = View.VISIBLE

                val button: ImageView = findViewById(R.id.spothub_sendmessage_btn)
                button.visibility = View.VISIBLE

                val background: View = findViewById(R.id.spothub_sendmessage_background)
                background.visibility = View.VISIBLE
            }else{
                val editText: EditText = findViewById(R.id.spothub_message_et)
                editText.visibility = View.INVISIBLE

                val button: ImageView = findViewById(R.id.spothub_sendmessage_btn)
                button.visibility = View.INVISIBLE

                val background: View = findViewById(R.id.spothub_sendmessage_background)
                background.visibility = View.INVISIBLE

            }

        }
    }


    /**
     * The completion is never called when there is no current user. CheckUserStatus hands it true
     * only when the user is neither banned nor host, moderator or member of this spot.
     */
    fun checkUserStatus(completion: (Boolean) -> Unit){
        UserManager.user?.let { user ->

            val spotsubscriber: spotSubscriber = spotSubscriber(user.deviceID, user.accountID, user.FCMToken, false)
            // The device ID comes from the user object here, while updatePayoutStatus and
            // isPayable use the one stored in prefs.
            fb.isbanned(spotAnnotation.spot, spotsubscriber, CheckUserStatus(this, completion, user))
        }

    }


    // Decides from the spot's chatLocalization and the user's distance whether the chat can be
    // read and written, sets isLocal and isTeleported, starts the message listener where reading
    // is allowed and writes the info label. Without a user nothing happens.
    fun checkChatAvailability(){

        UserManager.user?.let { user ->

            isLocal = false
            // Both flags restart false on every check, so moving out of range or losing a teleport
            // shows up in the next message.
            isTeleported = false

            // Without a location nothing else is decided: the input hides and the message listener
            // is not started for any chat type.
            if(WeNanoApp.currentLocationObject == null){
                val label: TextView = findViewById(R.id.spothub_infolabel)
                label.text = "It does not appear that you are sharing your location, this is required to participate in a Spotchat"
                hideTextInput(true)
                return
            }

            val currentLocation: Location? = WeNanoApp.currentLocationObject
            if(currentLocation == null){
                return
            }
            val currentLatLng = LatLng(currentLocation.latitude, currentLocation.longitude)
            // An unknown distance becomes -1 and so counts as inside any non-negative payout
            // range.
            val meterDistance: Long = distanceCurToSpot(spotAnnotation.coordinate, currentLatLng)?.toLong() ?: -1

            // Open, Local, Teleport and Closed each set input, teleport button, label and listener
            // differently; any other value means no chat.
            when(spotAnnotation.spot.chatLocalization){
                "Open" -> {

                    // Open chat lets everyone write. With distancePayout 150, a user 120 m away is
                    // marked local and one 200 m away is not, but both may chat.
                    if(meterDistance < spotAnnotation.spot.distancePayout){
                        isLocal = true
                    }

                    if(spotMessageListener == null){
                        listenToSpotMessages()
                    }

                    val label: TextView = findViewById(R.id.spothub_infolabel)
                    label.text = "This Spotchat is open for everyone, and you can start interacting now"
                    hideTextInput(false)

                }
                "Local" -> {

                    // Local chats never offer a teleport.
                    val teleportBtn: TextView = findViewById(R.id.spothub_teleport_btn)
                    teleportBtn.visibility = View.GONE	

                    if(currentLocation == null){
                        val label: TextView = findViewById(R.id.spothub_infolabel)
                        label.text = "This is a local Spotchat. We can not get your location, please make sure you are sharing it"
                        hideTextInput(true)
                    }else if(meterDistance > spotAnnotation.spot.distancePayout){
                        val label: TextView = findViewById(R.id.spothub_infolabel)
                        label.text = "You are out of range of this Spot, and are not able to participate in the Spotchat"
                        hideTextInput(true)
                    }else{

                        // Within range the user is local, the message listener starts if needed
                        // and the input shows.
                        isLocal = true
                        if(spotMessageListener == null){
                            listenToSpotMessages()
                        }
                        hideTextInput(false)
                        val label: TextView = findViewById(R.id.spothub_infolabel)
                        label.text = "You are inside the range of this local Spotchat and can start chatting with other local users"

                    }


                }
                "Teleport" -> {
                    // The message listener starts before any range check, so out-of-range users
                    // can read the chat but not write until teleported.
                    if(spotMessageListener == null){
                        listenToSpotMessages()
                    }

                    if(currentLocation == null){
                        val label: TextView = findViewById(R.id.spothub_infolabel)
                        label.text = "This is a teleport Spotchat. We can not get your location, please make sure you are sharing it"
                        hideTextInput(true)

                        val teleportBtn: TextView = findViewById(R.id.spothub_teleport_btn)
                        teleportBtn.visibility = View.GONE

                        return
                    }

                    // Out of range, the server decides whether a paid teleport is still active for
                    // this spot.
                    if(meterDistance > spotAnnotation.spot.distancePayout){
                        // Call for spotchat specific teleport
                        serverRequest.spotchatCheckTeleport(this.spotAnnotation.spot) { checkResponse ->
                            if(checkResponse.success){
                                // An active teleport opens the input, hides the teleport button
                                // and marks messages as teleported.
                                teleportToggle(true)
                                isTeleported = true
                                hideTextInput(false)

                                val teleportBtn: TextView = findViewById(R.id.spothub_teleport_btn)
                                teleportBtn.visibility = View.GONE

                                // timeData goes to convertFromDuration like the other durations in
                                // this class, which are counts of seconds.
                                if(checkResponse.timeData != null){
                                    val label: TextView = findViewById(R.id.spothub_infolabel)
                                    label.text = "You are teleported to this chat for another ${CommonHelper().convertFromDuration(checkResponse.timeData!!)}"
                                }else{
                                    isTeleported = true
                                    val label: TextView = findViewById(R.id.spothub_infolabel)
                                    label.text = "You are teleported to this chat"
                                }

                            }else{
                                // Without a teleport, the button shows and the input hides. A
                                // returned price and cut are stored for confirmTeleportPopup and
                                // payTeleport; with no price the label and teleportPrice stay as
                                // they were.
                                teleportToggle(false)
                                hideTextInput(true)

                                Log.d("TELEPORT", "The price is ${checkResponse.price}")
                                checkResponse.price?.let { price ->
                                    teleportPrice = price
                                    // A missing cut counts as 0, so payTeleport then passes the
                                    // full price as the pay amount.
                                    teleportCut = checkResponse.cut ?: 0.00
                                    val label: TextView = findViewById(R.id.spothub_infolabel)
                                    label.text = "You are out of range of this Spot, and you need to teleport to it to be able to chat. Pay $price Nano for one week access to the chat."
                                }
                            }
                        }

                    }else{
                        // Inside the range users chat as locals, alongside teleported users.
                        val label: TextView = findViewById(R.id.spothub_infolabel)
                        label.text = "You are inside the range of this Spotchat and can talk to other local or teleported users"

                        isLocal = true

                        val teleportBtn: TextView = findViewById(R.id.spothub_teleport_btn)
                        teleportBtn.visibility = View.GONE

                        hideTextInput(false)
                        teleportToggle(true)
                    }

                }
                "Closed" -> {

                    // The input is hidden here for every user, while the message listener still
                    // starts so the chat stays readable.
                    hideTextInput(true)
                    val teleportBtn: TextView = findViewById(R.id.spothub_teleport_btn)
                    teleportBtn.visibility = View.GONE
                    val label: TextView = findViewById(R.id.spothub_infolabel)
                    label.text = "This Spotchat is closed, only moderators can chat"
                    if(spotMessageListener == null){
                        listenToSpotMessages()
                    }

                }
                else -> {
                    // Any other chatLocalization value, an empty one included, shows no chat and
                    // starts no message listener.
                    val label: TextView = findViewById(R.id.spothub_infolabel)
                    label.text = "No Spotchat available"
                    hideTextInput(true)
                }
            }
        }

    }

    // The host gets the admin button at once; everyone else waits for isModerator. The moderator
    // list is fetched in both cases.
    fun checkModerator(){
        UserManager.user?.let { user ->
            if(this.spotAnnotation.spot.hostAccount == user.accountID){
                showAdminBtn(true)
            }else{
                // Until this callback runs the regular buttons keep their earlier state.
                fb.isModerator(this.spotAnnotation.spot, user.person) { moderator ->
                    showAdminBtn(moderator)
                }
            }
            // moderators is replaced only in this callback; until it runs the list stays empty.
            fb.getModerators(this.spotAnnotation.spot, null) {moderatorArray ->
                this.moderators = moderatorArray
                // The host is appended when missing, so the report and user popups treat the host
                // as a moderator too.
                if(!this.moderators.contains(this.spotAnnotation.spot.hostAccount)){
                    this.moderators.add(this.spotAnnotation.spot.hostAccount)
                }
            }

        }
    }

    // The admin and spot-info buttons share one slot, so exactly one of the pair is visible; the
    // regular bottom bar is always made visible.
    fun showAdminBtn(show: Boolean){
        val bottomBar: View = findViewById(R.id.spothub_bottom_btn_regular)
        bottomBar.visibility = View.VISIBLE

        if(show){
            val adminText: TextView = findViewById(R.id.spothub_bottom_admintext)
            adminText.visibility = View.VISIBLE
            val adminBtn: ImageView = findViewById(R.id.spothub_admin_btn)
            adminBtn.visibility = View.VISIBLE

            val spotInfoText: TextView = findViewById(R.id.spothub_bottom_spotinfotext)
            spotInfoText.visibility = View.INVISIBLE
            val spotInfoBtn: ImageView = findViewById(R.id.spothub_spotinfo_btn)
            spotInfoBtn.visibility = View.INVISIBLE
        }else{
            val adminText: TextView = findViewById(R.id.spothub_bottom_admintext)
            adminText.visibility = View.INVISIBLE
            val adminBtn: ImageView = findViewById(R.id.spothub_admin_btn)
            adminBtn.visibility = View.INVISIBLE

            val spotInfoText: TextView = findViewById(R.id.spothub_bottom_spotinfotext)
            spotInfoText.visibility = View.VISIBLE
            val spotInfoBtn: ImageView = findViewById(R.id.spothub_spotinfo_btn)
            spotInfoBtn.visibility = View.VISIBLE
        }

    }

    // Only true opens anything; the mod room gets the same three extras this screen was started
    // with.
    fun toggleAdmin(adminMode: Boolean){
        if(adminMode){
            val intent = Intent(this, SpothubModroomActivity::class.java)
            intent.putExtra("spotAnnotation", this.spotAnnotation)
            intent.putExtra("spotChat", this.spotChat)
            intent.putExtra("spotChatSubscription", this.spotChatSubscription)
            this.startActivity(intent)
        }

    }

    // Sends the text field as a chat message to the spot, subscribes the user if needed and clears
    // the field. Without a user or with empty text nothing is sent.
    fun sendBasicMessage() {
        val user = UserManager.user ?: return

        val editText: EditText = findViewById(R.id.spothub_message_et)
        val messageBodyText: String = editText.text.toString()
        // Only empty text is refused; text made only of spaces is still sent.
        if (messageBodyText == "" || messageBodyText.isEmpty()) {
            return
        }

        // The ID is a fresh UUID and the time is in seconds; isTeleported and isLocal come from
        // the last checkChatAvailability run.
        val message = SpotMessage(
            UUID.randomUUID().toString(), spotAnnotation.spot.spotAccount,
            user.accountID, false, isTeleported, isLocal, messageBodyText, false, false, "", "", false, "", false, false, user.accountID, user.person.nickName, 0.0, "", "", "", System.currentTimeMillis() / 1000.toDouble(),
            false, false, false, "", "", "", ""
        )

        // Written twice: once to the spot's messages and once through addSpotMessageAll together
        // with the spot title.
        fb.addSpotMessage(message)
        fb.addSpotMessageAll(message, spotAnnotation.spot.title)
        // Sending a message subscribes the user when they were not already subscribed.
        if(spotChatSubscription == null){
            toggleSubscription()
        }

        // The field is cleared right after the writes are started, without waiting for them to
        // complete.
        findViewById<EditText>(R.id.spothub_message_et).setText("")
    }

    // Spot info gets only the Spot object, not the chat or subscription.
    private fun goToSpotinfo() {
        val intent = Intent(this, SpotInfoActivity::class.java)
        intent.putExtra("spot", spotAnnotation.spot)
        startActivity(intent)
    }

    /** Toggles the subscription to the Spot chat and updates the subscribe button and label. */
    fun toggleSubscription() {
        if (spotChatSubscription != null) {

            //UNSUBSCRIBE
            Log.d("Sub is not null,", "Not null")
            // The button and label flip at once, before the server answers.
            spotAnnotation.subscribes = false
            findViewById<TextView>(R.id.spothub_bottom_subscribetext).text =
                "subscribe to chat"
            val drawableResourceId: Int = c.resources.getIdentifier(
                "subscribe_hub_btn",
                "drawable",
                c.packageName
            )
            Log.d("IMAGEID", drawableResourceId.toString())
            findViewById<ImageView>(R.id.spothub_subscribe_btn).setImageResource(
                drawableResourceId
            )
            // Set to null before updateSubscribers runs, so the new count no longer adds one for
            // this user.
            spotChatSubscription = null
            updateSubscribers()
            // The nav bar icon updates only once the server has confirmed the unsubscribe.
            fb.unsubscribeToSpothub(spotAnnotation.spot.spotAccount) {
                setRightNavBar()
            }

        } else {
            Log.d("Sub is null,", "null")
            spotAnnotation.subscribes = true

            findViewById<TextView>(R.id.spothub_bottom_subscribetext).text =
                "unsubscribe from chat"
            val drawableResourceId: Int = c.resources.getIdentifier(
                "unsubscribe_hub_btn",
                "drawable",
                c.packageName
            )
            findViewById<ImageView>(R.id.spothub_subscribe_btn).setImageResource(
                drawableResourceId
            )
            // spotChatSubscription is not assigned in this method; ToggleSubscriptionAuthCallback
            // receives the activity for the result of the subscribe call.
            fb.subscribeToSpothub(spotAnnotation.spot.spotAccount, ToggleSubscriptionAuthCallback(this))

        }
    }

    // Fetches the spot's items only for a signed-in user, hands them to MarketItemsLoaded and then
    // refreshes the listing button.
    private fun getMarketItems() {
        if (UserManager.user != null) {
            fb.getMarketItems(spotAnnotation.spot) { items ->
                MarketItemsLoaded(this)(items)
                // Runs after MarketItemsLoaded, so the listing checks see the fresh items.
                updateMarketUI()
            }
        }
    }

    // Enables or disables the List button from the user's distance and from how many items the
    // user already has for sale, and writes the reason into the info label.
    fun updateMarketUI() {

        Log.d("MARKETITEM", "1")


        val currentLoc = WeNanoApp.currentLocationObject
        // Without a location the button and label are left exactly as they were.
        if (currentLoc != null) {
            val curLatLng = LatLng(currentLoc.latitude, currentLoc.longitude)
            val dist = distanceCurToSpot(spotAnnotation.coordinate, curLatLng)
            val distNum: Long = if (dist != null) dist.toLong() else -1
            // An unknown distance counts as -1 and passes. With distancePayout 100, the button is
            // disabled beyond 300 m.
            if (distNum > spotAnnotation.spot.distancePayout * 3) {
                findViewById<TextView>(R.id.spothub_infolabel).text =
                    "You need to be within the 3x range of the Spot to add a listing to this SpotMarket"
                findViewById<TextView>(R.id.spothub_list_marketitem_btn).isEnabled = false
                return
            }

            Log.d("MARKETITEM", "2")
            // The count from canAddNewItems decides the limit, not the size of marketItems.
            fb.canAddNewItems(spotAnnotation.spot){
                Log.d("MARKETITEM", marketItems.size.toString())
                // Five or more active items disable listing, while 4 still allow a fifth.
                if (it > 4) {
                    findViewById<TextView>(R.id.spothub_infolabel).text =
                        "You can max have 5 active items for sale at the same time"
                    findViewById<TextView>(R.id.spothub_list_marketitem_btn).isEnabled = false
                } else {
                    Log.d("MARKETITEM", "2")
                    findViewById<TextView>(R.id.spothub_infolabel).text =
                        "List your item now!"
                    findViewById<TextView>(R.id.spothub_list_marketitem_btn).isEnabled = true
                }
            }
        }
    }




    // Not teleported shows the teleport button and hides the input; teleported does the reverse.
    internal fun teleportToggle(teleported: Boolean) {
        if (teleported) {
            findViewById<TextView>(R.id.spothub_teleport_btn).visibility = View.GONE

            hideTextInput(false)
        } else {
            findViewById<TextView>(R.id.spothub_teleport_btn).visibility = View.VISIBLE

            hideTextInput(true)

        }
    }

    // This and the other listen methods return silently without a user; the listener object is
    // given the activity and the user.
    private fun listenForPayoutVerifications(){
        Log.d("VERF","Starting verifylistener")
        val user = UserManager.user ?: return
        fb.listenToPayoutVerification(spotAnnotation.spot, PayoutVerificationListener(this,user))
    }

    // Ban changes arrive through ListenForBansListener, which is given the activity and the user.
    private fun listenForBans(){
        val user = UserManager.user ?: return
        Log.d("DEVICEID", WeNanoApp.sPrefs.deviceID)
        fb.listenForBans(spotAnnotation.spot, ListenForBansListener(this,user))
    }

    private fun listenForMembers(){
        val user = UserManager.user ?: return
        fb.listenForMembers(spotAnnotation.spot, ListenForMembersListener(this,user))
    }

    // Messages arrive through SpotMessagesListener, which gets the storage root so it can resolve
    // media.
    internal fun listenToSpotMessages() {
        val user = UserManager.user ?: return
        val storageRef = Firebase.storage.reference
        fb.listenToSpotMessages(spotAnnotation.spot, SpotMessagesListener(this, user, storageRef))
    }


    // The account that onMapReady follows through listenToIss gets a single read through getSpot;
    // every other spot gets a live listener.
    private fun listenToSpot() {
        if (UserManager.user != null) {
            if (spotAnnotation.spot.spotAccount != "nano_3fbrey95jwskz8zax1ssc5jzbih6gxfbtw4qwsn8pssxcnq7c87nx135bwxu") {
                fb.listenToSpot(spotAnnotation.spot.spotAccount, ListenToSpotListener(this))
            } else {
                fb.getSpot(spotAnnotation.spot.spotAccount, SpotListener(this))
            }
        }
    }

    // The server write uses the negated value before the local flip, so both end in the same
    // state; setRightNavBar then shows the matching icon.
    fun toggleMute(){
            fb.updateMuteSpotChat(spotAnnotation.spot, !spotChat.muted)
            spotChat.muted = ! spotChat.muted
            setRightNavBar()
    }

     // Counts subscriber records with subscribes true and adds one while this user holds a
     // subscription here. With 3 such records and a subscription, the label reads "4 subscribers".
     fun updateSubscribers() {
         fb.getSubscribers(spotAnnotation.spot) { subscribers ->
             val nrSubscribers =
                 subscribers.filter { it.subscribes }
             findViewById<TextView>(R.id.spothub_subscribers).text =
                 "${nrSubscribers.size + (if (spotChatSubscription != null) 1 else 0)} subscribers"
         }
    }

    // Picks a random other user who sent a message within the last hour and opens the tip popup for them
    fun prepareTipRandom() {
        // Without a user there is no one to exclude, so nothing happens.
        val user = UserManager.user ?: return
        recentUsers = arrayListOf()
        for (i in spotMessages) {
            // timeSent is in seconds and compared with now minus 3600. A sender is listed once and
            // the user is excluded, so each recent sender has the same chance however many
            // messages they sent.
            if (i.timeSent > System.currentTimeMillis() / 1000 - 3600 && !recentUsers.contains(i.accountID) && i.accountID != user.accountID) {
                recentUsers.add(i.accountID)
            }
        }

        // willDonate is always cleared, whichever way the tip goes.
        willDonate = false

        if (recentUsers.size > 0) {
            willTipRandom = true
            val randomUser = recentUsers.random()
            // If the chosen account has no person record nothing opens, and willTipRandom stays
            // true.
            fb.getPersonFromDB(randomUser) {
                if (it != null) {
                    openSendMoneyPopup(it, true, false)
                }
            }
        } else {
            findViewById<TextView>(R.id.spothub_infolabel).text =
                "No active users within the last hour to tip random to"
            willTipRandom = false
        }

    }

    // Chooses between the payout button and the verification button for the current user, and
    // prepares the payout state when verification is not needed.
    fun checkVerification() {
        val user = UserManager.user

        if (user != null) {
            // No payout restriction goes straight to the payout button.
            if (spotAnnotation.spot.payoutRestriction == false) {
                updatePayoutStatus()
            } else {
                // With a content requirement the verification button shows; the payout button
                // returns only once a stored request has a non-blank pictureValidateMTurk and
                // checkPayoutVerification calls back.
                if (spotAnnotation.spot.payoutContentRequirement) {
                    findViewById<TextView>(R.id.spothub_bottom_verification_btn).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.spothub_bottom_verificationtext).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.spothub_bottom_payout_btn).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.spothub_bottom_payouttext).visibility = View.INVISIBLE
                    fb.getPayoutVerificationRequest(user.person, spotAnnotation.spot) { verificationAttempt ->
                        val currentUser = UserManager.user
                        if (verificationAttempt != null && currentUser != null) {
                            if (verificationAttempt.pictureValidateMTurk.isNotBlank()) {
                                listenForPayoutVerifications()
                                fb.checkPayoutVerification(
                                    spotAnnotation.spot,
                                    currentUser.person
                                ) {
                                    updatePayoutStatus()
                                }
                            }
                        }
                    }
                } else {
                    // The host of the spot needs no payout verification
                    if (user.accountID == spotAnnotation.spot.hostAccount) {
                        updatePayoutStatus()
                    } else {
                        // Other users listen for verification changes and are checked once now
                        // through CheckVerificationCallback.
                        listenForPayoutVerifications()
                        fb.checkPayoutVerification(
                            spotAnnotation.spot,
                            user.person,
                            CheckVerificationCallback(this)
                        )
                    }
                }
            }
        }
    }

    // Shows the payout button and the amount paid out, then hides the button again if the user
    // turns out to be banned from payouts.
    fun updatePayoutStatus() {
        val user = UserManager.user

        if (user != null) {

            val payoutStatus =
                spotSubscriber(WeNanoApp.sPrefs.deviceID, user.accountID, user.FCMToken, true)
            findViewById<TextView>(R.id.spothub_bottom_verification_btn).visibility =
                View.INVISIBLE
            findViewById<TextView>(R.id.spothub_bottom_verificationtext).visibility =
                View.INVISIBLE
            findViewById<TextView>(R.id.spothub_bottom_payout_btn).visibility = View.VISIBLE
            findViewById<TextView>(R.id.spothub_bottom_payouttext).visibility = View.VISIBLE
            var totalPayedOutAmount = 0.0
            // A stored total wins. When it is 0 or less, every payout is fetched and summed: 1.234
            // and 0.5 show as "Paid out 1.73 Nano".
            if (spotAnnotation.spot.totalPayedOut > 0.0) {
                findViewById<TextView>(R.id.spothub_payedout).text =
                    "Paid out ${round(spotAnnotation.spot.totalPayedOut,2)} Nano"
            } else {
                // Sum up all payouts of the spot when no total is stored yet
                fb.getAllPayoutsForSpot(spotAnnotation.spot) { payouts ->
                    for (payout in payouts) {
                        totalPayedOutAmount += payout.amount
                    }
                    findViewById<TextView>(R.id.spothub_payedout).text =
                        "Paid out ${round(totalPayedOutAmount,2)} Nano"
                }
            }
            // SpotPayoutStatusCallback sees the result before the button is hidden for a banned
            // user.
            fb.isbanned(
                spotAnnotation.spot,
                payoutStatus
            ) { banned ->
                SpotPayoutStatusCallback(this, user)(banned)
                if (banned) {
                    findViewById<TextView>(R.id.spothub_bottom_payout_btn).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.spothub_bottom_payouttext).visibility = View.INVISIBLE
                }
            }
        }
    }

    // Runs the checks in order: ban, tokens, payout wallet, restriction, host exemption,
    // questions, then the content request. Completion gets true with any remaining note, or false
    // with the reason; without a user it never runs.
    fun isPayable(completion: (Boolean, String) -> Unit) {
        val user = UserManager.user

        if (user != null) {

            val payoutStatus = spotSubscriber(WeNanoApp.sPrefs.deviceID, user.accountID, user.FCMToken, true)
            fb.isbanned(spotAnnotation.spot, payoutStatus) { banned ->

                if (banned == false) {
                    // A spot without tokens refuses before the wallet is checked.
                    if (spotAnnotation.spot.outOfTokens) {
                        completion(false, "Spot out of tokens")
                        return@isbanned
                    }

                    // A blank payout wallet in prefs refuses, so there is somewhere for the payout
                    // to go.
                    if (WeNanoApp.sPrefs.payoutWallet.isBlank()) {
                        completion(false, "Payout wallet not set")
                        return@isbanned
                    }

                } else {
                    completion(false, "You were banned from collecting payouts, contact the host")
                    return@isbanned
                }

                // Spots without a payout restriction accept any user who passed the checks above.
                if (spotAnnotation.spot.payoutRestriction == false) {
                    completion(true, "")
                    return@isbanned
                }

                // The host skips verification only on spots without a content requirement.
                if (spotAnnotation.spot.payoutContentRequirement == false) {
                    if (user.accountID == spotAnnotation.spot.hostAccount) {
                        completion(true, "")
                        return@isbanned
                    }
                }

                // Collects the spot's verification questions into one message for the user.
                var verficationString = ""
                val verificationList = spotAnnotation.spot.payoutVerificationQuestions
                // For questions Q1 and Q2 the text is "Not validated for 2 verifications:", a
                // blank line, then each question indented by three spaces on its own line.
                if (verificationList.isNotEmpty()) {
                    verficationString = "Not validated for ${verificationList.size} verifications:\n\n   "
                    for (verification in verificationList) {
                        // The comparison is by equality, so any question equal to the last one is
                        // also written without a trailing newline.
                        if (verificationList.last() == verification) {
                            verficationString += verification
                        } else {
                            verficationString += "$verification\n   "
                        }
                    }
                }

                // Without a content requirement any listed question refuses the payout.
                if (spotAnnotation.spot.payoutContentRequirement == false) {
                    if (verficationString.isNotBlank()) {
                        completion(false, verficationString)
                        return@isbanned
                    }
                }

                // Spots with a content requirement keep the question text only as a note ahead of
                // the content result.
                if (verficationString.isNotBlank()) {
                    verficationString = "$verficationString\n\n"
                }

                // A request with a blank pictureValidateMTurk is deleted and refused, a non-blank
                // one allows the payout with the question text as the note, and no request
                // refuses.
                fb.getPayoutVerificationRequest(
                    user.person, spotAnnotation.spot
                ) { verificationAttempt ->

                    if (verificationAttempt != null) {
                        if (verificationAttempt.pictureValidateMTurk.isBlank()) {
                            fb.deletePayoutVerificationRequest(
                                spotAnnotation.spot,
                                user.person
                            )
                            verficationString += "Content requirement not validated, please add a new content and verify"
                            completion(false, verficationString)
                            return@getPayoutVerificationRequest
                        } else {
                            completion(true, verficationString)
                            return@getPayoutVerificationRequest
                        }
                    } else {
                        verficationString += "Content requirement not validated, please verify content"
                        completion(false, verficationString)
                        return@getPayoutVerificationRequest
                    }
                }
            }
        }
    }

    // Shows the mute state icon only while subscribed; otherwise the active-spot icon. The
    // random-content button is hidden in chat mode.
    fun setRightNavBar() {
        findViewById<ImageView>(R.id.spothub_notification_btn).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.spothub_randomcontent_btn).visibility = View.INVISIBLE

        if (spotChatSubscription != null) {
            if (spotChat.muted) {
                val mediaResource = c.resources.getIdentifier(
                    "mute_btn",
                    "drawable",
                    c.packageName
                )
                findViewById<ImageView>(R.id.spothub_notification_btn).setImageResource(mediaResource)
            } else {
                val mediaResource = c.resources.getIdentifier(
                    "unmute_btn",
                    "drawable",
                    c.packageName
                )
                findViewById<ImageView>(R.id.spothub_notification_btn).setImageResource(mediaResource)
            }

        } else {
            val mediaResource = c.resources.getIdentifier(
                "active_spot",
                "drawable",
                c.packageName
            )
            findViewById<ImageView>(R.id.spothub_notification_btn).setImageResource(mediaResource)
        }
    }

    // Random content needs at least two items, since only then can getRandomContent show a
    // different one.
    fun setRightNavBarGallery() {
        findViewById<ImageView>(R.id.spothub_notification_btn).visibility = View.INVISIBLE

        if (medias.size > 1) {
            findViewById<ImageView>(R.id.spothub_randomcontent_btn).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.spothub_randomcontent_btn).visibility = View.INVISIBLE
        }
    }

    // Stores the report, marks the message as reported locally and tells the moderators through a
    // mod-chat message. Without a user nothing happens.
    fun reportPost(spotMessage: SpotMessage, report: String) {
        val user = UserManager.user

        if (user != null) {
            // false here, whereas the remove path in showReportMessagePopup passes true.
            fb.addMessageReport(spotMessage,
               report,
                false)

            // Appended locally so the list can redraw before updateStyle reads the reports back
            // from the server.
            reportedMessages.add(spotMessage.ID)
            findViewById<RecyclerView>(R.id.spothub_messagelist).adapter?.notifyDataSetChanged()

            // Inform the moderators of the spot about the report
            val modChatMessage = SpotMessage(
                UUID.randomUUID().toString(),
                spotAnnotation.spot.spotAccount,
                user.accountID,
                false,
                false,
                false,
                "${user.nickName} reported this post:${spotMessage.message} with the following reason: $report",
                false,
                false,
                "",
                "",
                false,
                "",
                false,
                false,
                user.accountID,
                user.nickName,
                0.0,
                "",
                "",
                "",
                System.currentTimeMillis() / 1000.0,
                false,
                false,
                true,
                "",
                "",
                "",
                ""
            )

            fb.addModchatMessage(modChatMessage)
            fb.addModchatMessageAll(modChatMessage, spotAnnotation.spot.title)
        }
    }

    // Unlike reportPost, nothing is stored on the media itself; only the mod-chat message carries
    // the media type and ID so moderators can find it.
    fun reportContent(spotMedia: SpotMedia, report: String) {
        val user = UserManager.user

        if (user != null) {

            // The message list is redrawn even though no local list changed here.
            findViewById<RecyclerView>(R.id.spothub_messagelist).adapter?.notifyDataSetChanged()

            // Inform the moderators of the spot about the reported media
            val modChatMessage = SpotMessage(
                UUID.randomUUID().toString(),
                spotAnnotation.spot.spotAccount,
                user.accountID,
                false,
                false,
                false,
                "${user.nickName} reported content with the following reason: $report",
                false,
                false,
                spotMedia.mediaType,
                spotMedia.ID,
                false,
                "",
                false,
                false,
                user.accountID,
                user.nickName,
                0.0,
                "",
                "",
                "",
                System.currentTimeMillis() / 1000.0,
                false,
                false,
                true,
                "",
                "",
                "",
                ""
            )

            fb.addModchatMessage(modChatMessage)
            fb.addModchatMessageAll(modChatMessage, spotAnnotation.spot.title)
        }
    }

    // Any image type is accepted; the chooser title is what the system picker shows.
    private fun launchGallery() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // The picked image comes back through the activity result under PICK_IMAGE_REQUEST (71).
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST)
    }

    // Decodes the captured photo, uploads it as JPEG and then writes the media record and chat
    // message. Without a user or a location nothing happens.
    private fun addCameraPicture() {
        UserManager.user?.let { it ->
            WeNanoApp.currentLocationObject?.let { loc ->
                var bitmap:Bitmap? = null
                var uploadTask:UploadTask? = null
                // currentPhotoPath must have been set, by createImageFile or by the camera result,
                // before this runs; reading an unset lateinit property throws.
                Log.d("PHOTOPATH", currentPhotoPath!!)
                try {
                    Log.d("RUNNING ACT", "3")

                    // ImageDecoder needs API 28; older devices use
                    // MediaStore.Images.Media.getBitmap instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        bitmap = ImageDecoder.decodeBitmap(
                            ImageDecoder.createSource(
                                contentResolver,
                                Uri.parse(currentPhotoPath)
                            )
                        )
                    } else {
                        bitmap = MediaStore.Images.Media.getBitmap(
                            contentResolver,
                            Uri.parse(currentPhotoPath)
                        )
                    }

                    Log.d("RUNNING ACT", bitmap.toString())
                    Log.d("RUNNING ACT", "5")
                } catch (e: IOException) {
                    // A read failure leaves the bitmap null, so the upload below is skipped and
                    // only a stack trace is printed.
                    Log.d("RUNNING ACT", "4")
                    e.printStackTrace()
                }

                // Metadata
                if (bitmap != null) {
                    // compressBitmap writes JPEG at quality 50, and those bytes are what gets
                    // uploaded.
                    val data: ByteArray = compressBitmap(bitmap!!, 50)

                    val storageMetadata = storageMetadata { this.setCustomMetadata("Path", "spot")
                        setContentType("image/png")
                        storageMetadata {  }
                    }

                    // One UUID names the stored file and serves as message ID, preview ID and
                    // media ID, which links the three records.
                    val uuid = UUID.randomUUID().toString()

                    val previewImageId = uuid

                    // For spot account A and UUID U the file goes to spot/A/U.png under the
                    // storage root; a null storageReference skips the whole upload.
                    val imageRef = storageReference?.child(
                        "spot/" + spotAnnotation.spot.spotAccount + "/" + uuid + ".png"
                    )
                    imageRef?.putBytes(data)?.let {
                        uploadTask = it
                    }

                    // continueWithTask rethrows an upload failure so it reaches the failure
                    // listener and no records are written; on success it asks for the download
                    // URL.
                    uploadTask?.continueWithTask { twt ->
                        if (!twt.isSuccessful) {
                            twt.exception?.let {
                                throw it
                            }
                        }
                        return@continueWithTask imageRef?.downloadUrl
                    }?.addOnCompleteListener { task ->
                        run {
                            // Records are written only once both the upload and the URL lookup
                            // have succeeded.
                            if (task.isSuccessful) {
                                val downloadUrl: Uri? = task.result

                                val mediaId = previewImageId
                                val accountId = spotAnnotation.spot.spotAccount
                                val senderAccountId = it.accountID
                                val picturePreviewID = previewImageId
                                val activeAdminAccountID = it.accountID
                                val nickName = it.nickName
                                val timeCreated = System.currentTimeMillis() / 1000.0
                                val replyToID = ""

                                val newMsg = SpotMessage(
                                    mediaId,
                                    accountId,
                                    senderAccountId,
                                    false,
                                    false,
                                    true,
                                    "Tap to view",
                                    false,
                                    true,
                                    "image",
                                    picturePreviewID,
                                    false,
                                    "",
                                    false,
                                    false,
                                    activeAdminAccountID,
                                    nickName,
                                    0.0,
                                    "",
                                    "",
                                    "",
                                    timeCreated,
                                    false,
                                    false,
                                    false,
                                    "",
                                    "",
                                    replyToID,
                                    ""
                                )

                                // With moderation the SpotMedia is stored with its first trailing
                                // flag true and the second false, and the message goes only to mod
                                // chat; without it the two flags swap and the message goes to the
                                // spot chat.
                                if (spotAnnotation.spot.moderateContent) {
                                    val media = SpotMedia(
                                        mediaId,
                                        imageRef!!.path,
                                        "image",
                                        spotAnnotation.spot,
                                        it.person,
                                        WeNanoApp.sPrefs.deviceID,
                                        System.currentTimeMillis() / 1000.0,
                                        LatLng(loc.latitude, loc.longitude),
                                        0,
                                        0.0,
                                        0,
                                        true,
                                        false,
                                        false
                                    )

                                    // Moderators see this text instead of "Tap to view".
                                    newMsg.message = "Content needs approval"

                                    fb.setMedia(media)
                                    fb.addModchatMessage(newMsg)
                                    fb.addModchatMessageAll(newMsg, spotAnnotation.spot.title)
                                    showAlertPopup(
                                        "Awaiting Approval",
                                        "Your picture is now uploaded and awaiting approval before shared to other users. Thanks for sharing!",
                                        "",
                                        "Continue"
                                    )
                                } else {
                                    // Unmoderated pictures are written to the spot's chat and
                                    // shown as the background at once.
                                    val media = SpotMedia(
                                        mediaId,
                                        imageRef!!.path,
                                        "image",
                                        spotAnnotation.spot,
                                        it.person,
                                        WeNanoApp.sPrefs.deviceID,
                                        System.currentTimeMillis() / 1000.0,
                                        LatLng(loc.latitude, loc.longitude),
                                        0,
                                        0.0,
                                        0,
                                        false,
                                        true,
                                        false
                                    )

                                    fb.setMedia(media)
                                    fb.addSpotMessage(newMsg)
                                    fb.addSpotMessageAll(newMsg, spotAnnotation.spot.title)
                                    showAlertPopup(
                                        "Picture Shared",
                                        "Your picture is shared to other members of this Spot. Thanks for sharing!",
                                        "",
                                        "Close"
                                    )
                                    // Picasso loads the download URL straight into the background
                                    // image.
                                    Picasso.get().load(downloadUrl)
                                        .into(findViewById<View>(R.id.spothub_background_image) as ImageView)
                                }
                                // Either way the screen switches to gallery mode, which reruns the
                                // one-day upload check.
                                toggleGalleryMode(true)
                            }
                        }
                    }?.addOnFailureListener { exception -> exception.printStackTrace() }
                }
            }
        }
    }

    // Same flow as addCameraPicture, but decodes the URI picked from the gallery; the visible
    // difference is the moderation popup's button text.
    private fun addLibraryPicture(filePath: Uri) {
        UserManager.user?.let { it ->
            WeNanoApp.currentLocationObject?.let { loc ->

                var bitmap: Bitmap? = null
                var uploadTask: UploadTask? = null
                Log.d("PHOTOPATH", filePath.toString())
                try {
                    Log.d("RUNNING ACT", "3")

                    // ImageDecoder on API 28 and up, MediaStore.Images.Media.getBitmap below.
                    bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        ImageDecoder.decodeBitmap(
                            ImageDecoder.createSource(
                                contentResolver,
                                filePath
                            )
                        )
                    } else {
                        MediaStore.Images.Media.getBitmap(contentResolver, filePath)
                    }

                    Log.d("RUNNING ACT", bitmap.toString())
                    Log.d("RUNNING ACT", "5")
                } catch (e: IOException) {
                    Log.d("RUNNING ACT", "4")
                    e.printStackTrace()
                }

                // Metadata
                if (bitmap != null) {
                    // The picked image is recompressed to JPEG at quality 50 before upload.
                    val data: ByteArray = compressBitmap(bitmap!!, 50)

                    val storageMetadata = storageMetadata { this.setCustomMetadata("Path", "spot")
                        setContentType("image/png")
                        storageMetadata {  }
                    }

                    val uuid = UUID.randomUUID().toString()

                    val previewImageId = uuid

                    val imageRef = storageReference?.child(
                        "spot/" + spotAnnotation.spot.spotAccount + "/" + uuid + ".png"
                    )
                    // A null storageReference leaves uploadTask null, so nothing below runs.
                    imageRef?.putBytes(data)?.let {
                        uploadTask = it
                    }

                    uploadTask?.continueWithTask { twt ->
                        if (!twt.isSuccessful) {
                            twt.exception?.let {
                                throw it
                            }
                        }
                        return@continueWithTask imageRef?.downloadUrl
                    }?.addOnCompleteListener { task ->
                        run {
                            if (task.isSuccessful) {
                                val downloadUrl: Uri? = task.result

                                val mediaId = previewImageId
                                val accountId = spotAnnotation.spot.spotAccount
                                val senderAccountId = it.accountID
                                val picturePreviewID = previewImageId
                                val activeAdminAccountID = it.accountID
                                val nickName = it.nickName
                                val timeCreated = System.currentTimeMillis() / 1000.0
                                val replyToID = ""

                                val newMsg = SpotMessage(
                                    mediaId,
                                    accountId,
                                    senderAccountId,
                                    false,
                                    false,
                                    true,
                                    "Tap to view",
                                    false,
                                    true,
                                    "image",
                                    picturePreviewID,
                                    false,
                                    "",
                                    false,
                                    false,
                                    activeAdminAccountID,
                                    nickName,
                                    0.0,
                                    "",
                                    "",
                                    "",
                                    timeCreated,
                                    false,
                                    false,
                                    false,
                                    "",
                                    "",
                                    replyToID,
                                    ""
                                )

                                // Moderated uploads go to mod chat and wait; the others go live in
                                // the spot's chat.
                                if (spotAnnotation.spot.moderateContent) {
                                    val media = SpotMedia(
                                        mediaId,
                                        imageRef!!.path,
                                        "image",
                                        spotAnnotation.spot,
                                        it.person,
                                        WeNanoApp.sPrefs.deviceID,
                                        System.currentTimeMillis() / 1000.0,
                                        LatLng(loc.latitude, loc.longitude),
                                        0,
                                        0.0,
                                        0,
                                        true,
                                        false,
                                        false
                                    )

                                    newMsg.message = "Content needs approval"

                                    fb.setMedia(media)
                                    fb.addModchatMessage(newMsg)
                                    fb.addModchatMessageAll(newMsg, spotAnnotation.spot.title)
                                    showAlertPopup(
                                        "Awaiting Approval",
                                        "Your picture is now uploaded and awaiting approval before shared to other users. Thanks for sharing!",
                                        "",
                                        "Close"
                                    )
                                } else {
                                    val media = SpotMedia(
                                        mediaId,
                                        imageRef!!.path,
                                        "image",
                                        spotAnnotation.spot,
                                        it.person,
                                        WeNanoApp.sPrefs.deviceID,
                                        System.currentTimeMillis() / 1000.0,
                                        LatLng(loc.latitude, loc.longitude),
                                        0,
                                        0.0,
                                        0,
                                        false,
                                        true,
                                        false
                                    )

                                    fb.setMedia(media)
                                    fb.addSpotMessage(newMsg)
                                    fb.addSpotMessageAll(newMsg, spotAnnotation.spot.title)
                                    showAlertPopup(
                                        "Picture Shared",
                                        "Your picture is shared to other members of this Spot. Thanks for sharing!",
                                        "",
                                        "Close"
                                    )
                                    Picasso.get().load(downloadUrl)
                                        .into(findViewById<View>(R.id.spothub_background_image) as ImageView)
                                }
                                toggleGalleryMode(true)
                            }
                        }
                    }?.addOnFailureListener { exception -> exception.printStackTrace() }
                }
            }
        }
    }

    // Uploads the file at url as it is, without decoding or compressing, then writes the same
    // media record and message as the picture uploads.
    private fun addContentMovie(url: Uri) {
        UserManager.user?.let { it ->
            WeNanoApp.currentLocationObject?.let { loc ->

                val movieMetadata = storageMetadata { this.setCustomMetadata("Path", "spot")
                    setContentType("movie/mp4")
                    storageMetadata {  }
                }

                val uuid = UUID.randomUUID().toString()

                val videoCaptureId = uuid

                // The file goes to spot/<account>/<uuid>.mp4.
                val imageRef = storageReference?.child(
                    "spot/" + spotAnnotation.spot.spotAccount + "/" + uuid + ".mp4"
                )
                var uploadTask: UploadTask? = null
                // putFile streams from the URI instead of sending bytes held in memory.
                imageRef?.putFile(url)?.let {
                    uploadTask = it
                }

                // A failed upload is rethrown to the failure listener, so no records are written.
                uploadTask?.continueWithTask { twt ->
                    if (!twt.isSuccessful) {
                        twt.exception?.let {
                            throw it
                        }
                    }
                    return@continueWithTask imageRef?.downloadUrl
                }?.addOnCompleteListener { task ->
                    run {
                        if (task.isSuccessful) {
                            val downloadUrl: Uri? = task.result

                            val mediaId = videoCaptureId
                            val accountId = spotAnnotation.spot.spotAccount
                            val senderAccountId = it.accountID
                            val picturePreviewID = videoCaptureId
                            val activeAdminAccountID = it.accountID
                            val nickName = it.nickName
                            val timeCreated = System.currentTimeMillis() / 1000.0
                            val replyToID = ""

                            val newMsg = SpotMessage(
                                mediaId,
                                accountId,
                                senderAccountId,
                                false,
                                false,
                                true,
                                "Tap to view",
                                false,
                                true,
                                "movie",
                                picturePreviewID,
                                false,
                                "",
                                false,
                                false,
                                activeAdminAccountID,
                                nickName,
                                0.0,
                                "",
                                "",
                                "",
                                timeCreated,
                                false,
                                false,
                                false,
                                "",
                                "",
                                replyToID,
                                ""
                            )

                            // The chat message carries the type "movie" while the SpotMedia record
                            // uses "video"; onPause, onStop and getRandomContent handle both the
                            // same way.
                            if (spotAnnotation.spot.moderateContent) {
                                val media = SpotMedia(
                                    mediaId,
                                    imageRef!!.path,
                                    "video",
                                    spotAnnotation.spot,
                                    it.person,
                                    WeNanoApp.sPrefs.deviceID,
                                    System.currentTimeMillis() / 1000.0,
                                    LatLng(loc.latitude, loc.longitude),
                                    0,
                                    0.0,
                                    0,
                                    true,
                                    false,
                                    false
                                )

                                // Moderated videos are stored and sent only to mod chat.
                                fb.setMedia(media)
                                fb.addModchatMessage(newMsg)
                                fb.addModchatMessageAll(newMsg, spotAnnotation.spot.title)
                                val spothubInfoLabel = findViewById<View>(R.id.spothub_infolabel) as TextView
                                spothubInfoLabel.text =
                                    "Your picture is now awaiting approval from the moderators, before it will be shared with the other users of this Spot"
                                showAlertPopup(
                                    "Awaiting Approval",
                                    "Your video is now uploaded and awaiting approval before shared to other users. Thanks for sharing!",
                                    "",
                                    "Close"
                                )
                            } else {
                                // Unmoderated videos are written to the spot's chat right away.
                                val media = SpotMedia(
                                    mediaId,
                                    imageRef!!.path,
                                    "video",
                                    spotAnnotation.spot,
                                    it.person,
                                    WeNanoApp.sPrefs.deviceID,
                                    System.currentTimeMillis() / 1000.0,
                                    LatLng(loc.latitude, loc.longitude),
                                    0,
                                    0.0,
                                    0,
                                    false,
                                    true,
                                    false
                                )
                                fb.setMedia(media)
                                fb.addSpotMessage(newMsg)
                                fb.addSpotMessageAll(newMsg, spotAnnotation.spot.title)
                                val spothubInfoLabel = findViewById<View>(R.id.spothub_infolabel) as TextView
                                spothubInfoLabel.text =
                                    "Your picture is now live and ready to be seen by users of this Spot"

                                showAlertPopup(
                                    "Video Shared",
                                    "Your video is shared to other members of this Spot. Thanks for sharing!",
                                    "",
                                    "Close"
                                )
                                // Unmoderated videos start playing in the background straight
                                // after the upload.
                                configureVideoView(media)
                            }
                        }
                    }
                }?.addOnFailureListener { exception -> exception.printStackTrace() }
            }
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {

        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // May return null; File.createTempFile then uses the system temp directory.
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(
            "JPEG_${timeStamp}_", /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        )

        currentPhotoPath = "file://${image.absolutePath}"
        return image
    }


    // Routes results by request code: a photo goes to addCameraPicture, a picked image to
    // addLibraryPicture and a recorded video to DisplayContentActivity.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("RUNNING ACT", "MESSAGE")
        // Without a location every result is dropped, including a picked image, since the uploads
        // need coordinates.
        val myLatLon = WeNanoApp.currentLocationObject ?: return



        // Cancelled or failed results are only logged.
        if (resultCode == RESULT_OK) {
            if (requestCode == TAKE_PICTURE_REQUEST) {
                Log.d("ACT", "PICTURE TAKEN ${data?.data}")
                // The camera screen hands back its file as the "path" extra, read as currentPhotoPath.
                data?.getStringExtra("path")?.let { currentPhotoPath = it }
                addCameraPicture()
            } else if (requestCode == PICK_IMAGE_REQUEST) {
                Log.d("ACT", "PICTURE TAKEN ${data?.data}")
                // A result without a URI is only logged.
                if (data != null && data.data != null) {
                    val uri = data.data ?: return
                    Log.d("RUNNING ACT", uri.toString())
                    addLibraryPicture(uri)
                } else {
                    Log.d("RUNNING ACT", "2")
                }
            } else if (requestCode == RECORD_VIDEO_REQUEST) {
                // The video is not uploaded here; DisplayContentActivity gets the URI as a string.
                if (data != null && data.data != null) {
                    val uri = data.data ?: return

                    Log.d("FilePathInOnResult", uri.toString())
                    // The recorded video goes to DisplayContentActivity's preview together with
                    // the spot and the location at the time of the result.
                    val sendVideoIntent = Intent(this, DisplayContentActivity::class.java)

                    sendVideoIntent.putExtra("spot", this.spotAnnotation.spot)
                    sendVideoIntent.putExtra("latitude", myLatLon.latitude)
                    sendVideoIntent.putExtra("longitude", myLatLon.longitude)
                    sendVideoIntent.putExtra("isVideo", true)
                    sendVideoIntent.putExtra("uri", uri.toString())


                    startActivity(sendVideoIntent)
                } else {
                    Log.d("RUNNING ACT", "2")
                }
            }

        } else {
            Log.d("ACTRESULT", "FAILED")
        }
    }

    // Closes the keyboard for the window that v belongs to.
    private fun hideKeyboard(v: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    // Passes the user's position first and the spot second. Returns null when CommonHelper gives
    // no value, and every caller here treats null as -1.
    fun  distanceCurToSpot(latLongSpot: LatLng, latLongLocation: LatLng): Double ? {
        return CommonHelper.distanceBetween(latLongLocation, latLongSpot)
    }

    // A tap on a person opens a plain send popup, neither a random tip nor a content tip.
    fun handlePersonPopup(person: Person) {

        this.openSendMoneyPopup(person, false, false)

    }

    // Sends amountNano to the spot after authentication. Without a user or a stored seed nothing
    // happens and no message shows.
    fun sendDonation(amountNano: Double, message: String) {
        val currentUser = UserManager.user ?: return
        val seed = WeNanoApp.sPrefs.seed ?: return

        // Donations need at least 0.1 Nano, ten times the 0.01 minimum of sendToPerson and
        // tipMedia.
        if (amountNano < 0.1){
            val infoLabel = findViewById<TextView>(R.id.spothub_infolabel)
            infoLabel.text = "Amount too low, minimum 0.1 Nano"
            return
        }


        // The transfer itself runs in SendDonationAuthHandler once the user has authenticated.
        authenticationHelper.beginAuthentication(
                SendDonationAuthHandler(
                        activity = this,
                        user = currentUser,
                        amountNano = amountNano,
                        seed = seed,
                        message = message
                )
        )

    }


    // Sends to one person after authentication, with a minimum of 0.01 Nano.
    internal fun sendToPerson(amountNano: Double, message: String, person: Person){


        val currentUser = UserManager.user ?: return
        val seed = WeNanoApp.sPrefs.seed ?: return


        // 0.009 is refused with a message in the info label, while 0.01 passes.
        if (amountNano < 0.01){
            val infoLabel = findViewById<TextView>(R.id.spothub_infolabel)
            infoLabel.text = "Amount too low, minimum 0.01 Nano"
            return
        }

        // The transfer runs in SendToPersonAuthHandler once authenticated.
        authenticationHelper.beginAuthentication(
                SendToPersonAuthHandler(
                        activity = this,
                        amountNano = amountNano,
                        user = currentUser,
                        person = person,
                        seed = seed,
                        message = message
                )
        )
    }


    // Tips the owner of a media item after authentication; like is accepted but not handed to the
    // callback.
    fun tipMedia(amount: Double, message: String, like: Boolean, spotMedia: SpotMedia){

        val currentUser = UserManager.user ?: return
        val seed = WeNanoApp.sPrefs.seed ?: return

        // Same 0.01 minimum as sendToPerson.
        if (amount < 0.01){
            val infoLabel = findViewById<TextView>(R.id.spothub_infolabel)
            infoLabel.text = "Amount too low, minimum 0.01 Nano"
            return
        }

        // TipMediaAuthCallback gets the media so the tip can be linked to it.
        authenticationHelper.beginAuthentication(
                TipMediaAuthCallback(
                        activity = this,
                        user = currentUser,
                        spotMedia = spotMedia,
                        amount = amount,
                        seed = seed,
                        message = message
                )
        )

    }

    // Checks ban, location and mock location in that order; each failure shows a dialog and clears
    // payoutInProgress. Then it disables the button and asks the server through
    // PayoutActionCallback.
    fun payoutBtnAction(selectedSpot: SpotAnnotation) {

        // The ban check needs no location, so it runs first.
        if (this.isBanned){
            this.standardPopup("Payout Failed","You are banned from this Spot, and therefore not eligble to get a payout. Contact one of the moderators if you have any questions", "Close")

            this.payoutInProgress = false
            return

        }

        // A payout without a known location is refused.
        if (WeNanoApp.currentLocationObject == null) {
            this.standardPopup("Payout Failed","It appears you are not sharing your location, we need it to enable payouts", "Close")

            this.payoutInProgress = false
            return
        }

        // The !! only unwraps the safe call, since the null case returned above.
        if (WeNanoApp.currentLocationObject?.isFromMockProvider!!) {
            this.standardPopup("Payout Failed","It appears you are mocking your location. This can lead to your account being suspended for payouts", "Close")

            this.payoutInProgress = false
            return
        }



        val payoutBtn = findViewById<TextView>(R.id.spothub_bottom_payout_btn)
        // The button stays disabled until a later step enables it again, as startPayout and
        // enterPhoneNr do on failure.
        payoutBtn.isEnabled = false


        // Fills in the device ID if prefs have none, with the same ANDROID_ID onCreate stores.
        if (WeNanoApp.sPrefs.deviceID == "") {
            val deviceID: String = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)


            WeNanoApp.sPrefs.deviceID = deviceID
        }


        // PayoutActionCallback gets the chosen spot annotation to continue the flow.
        this.serverRequest.checkVerification(PayoutActionCallback(activity = this, selectedSpot = selectedSpot))
    }



    // Builds the shared state of the location-polling payout and posts the first poll on this
    // thread's handler.
    fun preStartPayout(currentSpot: SpotAnnotation) {

        val currentUser = this.auth.currentUser

        // A missing FirebaseAuth user stops here with a code-1 message in the info label.
        if (currentUser == null || currentUser.uid == null) {
            val infoLabel = findViewById<TextView>(R.id.spothub_infolabel)
            infoLabel.text = "Error with generating request, Code 1. Please contact support"
            return
        }

        // Held in Ref holders, so the poll tick, the poller and the canceller share one state.
        val runnable = Ref.ObjectRef<Runnable>()

        // payoutSent and payoutStopped of the poll tick; both start false.
        val spotStateActive = Ref.BooleanRef()
        val spotFound = Ref.BooleanRef()

        // Polls run on the looper of the calling thread; from a click handler, as in
        // verificationSuccessDialog, that is the main looper.
        val handler = Handler(Looper.myLooper())

        // Both lists start empty and are handed to PayoutLocationUpdate as locations and
        // locationData.
        val linePlaces = Ref.ObjectRef<ArrayList<Location>>()
        linePlaces.element = arrayListOf()
        val doc = Ref.ObjectRef<ArrayList<LatLng>>()
        doc.element = arrayListOf()

        // The update step gets both flags, both lists, the spot and the handler.
        val runnablenew = PayoutLocationUpdate(
            activity = this,
            locationData = doc,
            payoutSent = spotStateActive,
            payoutStopped = spotFound,
            currentSpot = currentSpot,
            locations = linePlaces,
            handler = handler
        )


        // The poller wraps the update step and shares payoutSent, the handler and the coordinate
        // list with it.
        runnable.element = PayoutLocationPoller(updateLocationData = runnablenew, payoutSent = spotStateActive, handler = handler, locationData = doc)


        // The first poll is posted, not run directly, so it runs after this method returns.
        handler.post(runnable.element)


        // The canceller gets the handler and the holder of the poller; the result of the call is
        // not kept.
        PayoutTimerCanceller(handler = handler, myTimer = runnable)


    }


    // Runs with the collected points. It needs a location and Google Play services, then gets a
    // SafetyNet token and hands everything to PayoutTokenCallback.
    fun startPayout(currentSpot: SpotAnnotation,
                    locationData: ArrayList<LatLng>,
                    locations: ArrayList<Location>) {

        val currentUser = UserManager.user ?: return

        val myLatLon: LatLng
        val myLocation = WeNanoApp.currentLocationObject
        // Without a location the payout ends: the button is enabled again and checkVerification
        // resets the payout controls.
        if (myLocation == null) {
            this.standardPopup("No Location","It appears you are not sharing your location, ending payout" , "Close")

            this.payoutInProgress = false
            val payoutBtn = this.findViewById<TextView>(R.id.spothub_bottom_payout_btn)
            payoutBtn.isEnabled = true
            this.checkVerification()

            return
        } else {
            myLatLon = LatLng(myLocation.latitude, myLocation.longitude)
        }

        // The labels show progress while the attestation runs.
        val payoutBtn = this.findViewById<TextView>(R.id.spothub_bottom_payout_btn)
        payoutBtn.text = "Processing"

        val payoutTextLabel = this.findViewById<TextView>(R.id.spothub_bottom_payouttext)
        payoutTextLabel.text = "verifying payout"

        val spot = currentSpot.spot

        // Play services must be available for the SafetyNet attestation that follows.
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(this)
        if (result != ConnectionResult.SUCCESS) {

            val infoLabel = findViewById<TextView>(R.id.spothub_infolabel)
            infoLabel.text = "Please update Google Play Services to latest version before trying again."

            return
        }

        // The user's position is wrapped in a Ref holder for PayoutTokenCallback, which receives
        // the collected coordinates as well.
        getSafetyNetToken(PayoutTokenCallback(
            activity = this,
            spot = spot,
            user = currentUser,
            userLocation = Ref.ObjectRef<LatLng>().apply { element = myLatLon },
            locationData = locationData,
            currentSpot = currentSpot
        ))

    }


    // Asks for a phone number for verification. The Submit button starts disabled,
    // PhoneNrTextWatcher enables it, and PhoneNrDialogClickListener gets the text, the spot and
    // the position.
    internal fun enterPhoneNr(selectedSpot: SpotAnnotation) {


        // Without a location the payout ends and the button is enabled again.
        if (WeNanoApp.currentLocationObject == null) {
            this.standardPopup("Verification failed","It looks like you are not sharing your location, please enable to continue", "close")


            this.payoutInProgress = false
            val payoutBtn = this.findViewById<TextView>(R.id.spothub_bottom_payout_btn)
            payoutBtn.isEnabled = true

            return
        }


        val currentLatLng = LatLng(
            WeNanoApp.currentLocationObject!!.latitude,
            WeNanoApp.currentLocationObject!!.longitude
        )

        val ctx = this


        // The message asks for + and the country code; PhoneNrTextWatcher decides when the input
        // is acceptable.
        val builder = AlertDialog.Builder(ctx).apply {
            setTitle("Enter PhoneNr")
            setMessage("For security reason we need to verify that your account belongs to a real person. This verification is only required for payouts from public spots. Please enter a +, your countrycode, and then your phone number to begin verification. Voip numbers not accepted ")
        }


        // getEditTextLayout tags its views, so they are found here by tag rather than by ID.
        val dialogLayout = getEditTextLayout(ctx)
        builder.setView(dialogLayout)


        // Found by the same tag strings that getEditTextLayout sets.
        val infoLabel = dialogLayout.findViewWithTag<com.google.android.material.textfield.TextInputLayout>(

            "textInputLayoutTag"

        )
        val editText = dialogLayout.findViewWithTag<TextInputEditText>("textInputEditTextTag")



        // Submit goes to PhoneNrDialogClickListener with the spot and the position taken above.
        builder.setPositiveButton("Submit", PhoneNrDialogClickListener(
                activity = this,
                textInputEditText = editText,
                selectedSpot = selectedSpot,
                userLocation = currentLatLng
        ))

        // Cancel only closes the dialog.
        builder.setNeutralButton("Cancel", null)

        // Back presses and taps outside do not close it.
        builder.setCancelable(false)

        val dialog = builder.create()

        // The dialog is shown only while the activity is not finishing.
        if (!this.isFinishing) {
            dialog.show()
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // getButton returns the button only after show(), so it is disabled here, after
            // showing.
            positiveButton.isEnabled = false

            // The watcher gets the dialog so it can enable the Submit button.
            editText.addTextChangedListener(PhoneNrTextWatcher(infoLabel, dialog))
        }


    }

    // Same dialog pattern for the code sent by SMS; TwillioCodeClickListener gets the number, the
    // spot and the position.
    internal fun enterTwillioCode(phoneNr: String, currentSpot: SpotAnnotation, userLocation: LatLng) {
        val ctx = this


        val builder = AlertDialog.Builder(ctx).apply {
            setTitle("Enter Code")
        }


        val dialogLayout = getEditTextLayout(ctx)

        builder.setView(dialogLayout)

        val infoLabel = dialogLayout.findViewWithTag<com.google.android.material.textfield.TextInputLayout>(

            "textInputLayoutTag"

        )
        val editText = dialogLayout.findViewWithTag<TextInputEditText>("textInputEditTextTag")



        // Submit passes the code to TwillioCodeClickListener together with the phone number.
        builder.setPositiveButton("Submit", TwillioCodeClickListener(
            activity = this,
            textInputEditText = editText,
            phoneNr = phoneNr,
            userLocation = userLocation,
            currentSpot = currentSpot
        ))


        builder.setNeutralButton("Cancel", null)

        builder.setCancelable(false)

        val dialog = builder.create()

        // Shown only while not finishing; Submit starts disabled until TwillioCodeTextWatcher
        // enables it.
        if (!this.isFinishing) {
            dialog.show()
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.isEnabled = false

            editText.addTextChangedListener(TwillioCodeTextWatcher(infoLabel, dialog))
        }
    }


    // Builds a container holding an outlined TextInputLayout with one TextInputEditText inside,
    // tagged for lookup by the dialogs.
    fun getEditTextLayout(context: Context): ConstraintLayout {

        // The container and the input field share the same layout params
        val params = ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val constraintLayout =  ConstraintLayout(context).apply {
            layoutParams = params
            id = View.generateViewId()
        }



        // Outline box mode with an empty hint.
        val textInputLayout = TextInputLayout(context).apply {
            boxBackgroundMode=TextInputLayout.BOX_BACKGROUND_OUTLINE
            // The margins are set on the shared params, so the container gets the same 32 dp and 8
            // dp margins as the input layout.
            params.setMargins(32.toDp(context), 8.toDp(context), 32.toDp(context), 8.toDp(context))
            layoutParams = params
            hint = ""
            id = View.generateViewId()
            // These tag strings must match the findViewWithTag calls in enterPhoneNr and
            // enterTwillioCode.
            tag = "textInputLayoutTag"

        }

        // Given its own generated ID and a tag for lookup.
        val editText = TextInputEditText(context).apply {
            id = View.generateViewId()
            tag = "textInputEditTextTag"

        }

        // The edit text becomes the child of the input layout, which then goes into the container.
        textInputLayout.addView(editText)

        ConstraintSet().apply { this.clone(constraintLayout) }

        constraintLayout.addView(textInputLayout)

        return constraintLayout

    }



    // After phone verification, offers to start the payout; it goes to preStartPayout only after a
    // new location and mock check.
    fun verificationSuccessDialog(currentSpot: SpotAnnotation) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Verification Successful")
        builder.setMessage("You are now verified, and ready to get your first payout")

        // The dialog is closed before the checks run.
        builder.setPositiveButton("Get Payout") { dialog, _ ->
            dialog.dismiss()

            // A missing location also shows the mock-location message, since both cases share this
            // branch.
            if (WeNanoApp.currentLocationObject == null || WeNanoApp.currentLocationObject?.isFromMockProvider!!) {
                this.standardPopup("Payout Failed","It appears you are mocking your location. This can lead to your account being suspended for payouts", "Close")

                this.payoutInProgress = false
                val payoutBtn = this.findViewById<TextView>(R.id.spothub_bottom_payout_btn)
                payoutBtn.isEnabled = true

                return@setPositiveButton
            }


            // Starts the location polling for the chosen spot.
            preStartPayout(currentSpot)



        }

        if (!this.isFinishing) {
            builder.show()
        }
    }

    // Pays teleportPrice, less the cut, after authentication for one week of access. Without a
    // price, a user or a seed it returns at once.
    fun payTeleport() {
        // teleportPrice is set only by a failed teleport check in checkChatAvailability.
        val price : Double = this.teleportPrice ?: return
        val user : User     = UserManager.getUser() ?: return
        val seed : ByteArray = WeNanoApp.sPrefs.getSeed() ?: return

        var payAmount : Double = price
        var cutAmount : Double = 0.0

        // The cut is a fraction of the price: price 2.0 and cut 0.1 give cutAmount 0.2 and
        // payAmount 1.8; a cut of 0 or less leaves the full 2.0 as payAmount.
        if (teleportCut != null) {
            if ((this.teleportCut ?: 0.0) > 0.0) {
                cutAmount = (this.teleportCut ?: 0.0) * price
                payAmount = price - cutAmount
            }
        }

        val teleportDuration : Int = 60 * 60 * 24 * 7 // One week in seconds.

        // Prevent multiple clicks:
        val teleportButton: TextView = findViewById(R.id.spothub_teleport_btn)
        teleportButton.isEnabled = false

        // TeleportAuthCallback gets the full price, the duration in seconds, the pay and cut
        // amounts in Ref holders, and the message text.
        authenticationHelper.beginAuthentication(TeleportAuthCallback(
            this@SpothubActivity, price, teleportDuration, user, Ref.DoubleRef().apply { element = payAmount }, seed,
            Ref.DoubleRef().apply { element = cutAmount }, "Teleported to the chat for 1 week!"))
    }

    // Dims the screen and shows a confirm popup with the stored teleportPrice; confirm goes to
    // TeleportPopupConfirmListener and cancel to TeleportPopupCancelListener.
    public fun confirmTeleportPopup() {
        val rootView      = window.decorView.rootView as ViewGroup
        // The dim stays until the dismiss listener below calls clearDim.
        applyDim(rootView, 0.5f)

        val inflater       = this@SpothubActivity.layoutInflater
        val popupView      = inflater.inflate(R.layout.popup_confirm, null)
        val popupWindow    = PopupWindow(popupView)

        // Set size of popup, centralized.
        val displayMetrics = DisplayMetrics()
        this@SpothubActivity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height : Int = displayMetrics.heightPixels

        // 85 % of the screen width: on a 1080-pixel wide screen the popup is 918 pixels wide.
        val width : Int = (displayMetrics.widthPixels * 0.85).toInt()
        popupWindow.width  = width

        // Every way of closing, by button, outside tap or Back, runs this listener and removes the
        // dim.
        popupWindow.setOnDismissListener { clearDim(rootView) }

        // Define texts in the view.
        val popUpDescription     : TextView = popupView.findViewById(R.id.confirmpopup_description)
        // The text promises one week, matching the 7-day duration in payTeleport.
        popUpDescription.text = "Do you want to pay " + teleportPrice + " Nano to access this SpotChat for one week? Teleporting does not enable payouts from the Spot."

        val popUpConfirmButton   : Button   = popupView.findViewById(R.id.confirmpopup_confirm_btn)
        TeleportPopupConfirmListener(this@SpothubActivity, popupWindow).also { popUpConfirmButton.setOnClickListener(it) }

        val popUpEscapeButton    : Button   = popupView.findViewById(R.id.confirmpopup_cancel_btn)
        TeleportPopupCancelListener(popupWindow).also { popUpEscapeButton.setOnClickListener(it) }

        val constraintLayout = findViewById<ConstraintLayout>(R.id.activity_spothub)

        // Outside touch and focus let a tap outside or Back dismiss the popup.
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        // The transparent background drawable is what lets outside taps dismiss the popup on older
        // Android versions.
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Elevation and the slide transitions are set only on API levels that have them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.elevation = 10.0F
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow.enterTransition = Slide(Gravity.TOP)
            popupWindow.exitTransition = Slide(Gravity.RIGHT)
        }

        // Animates layout changes in the root layout as the popup appears.
        TransitionManager.beginDelayedTransition(constraintLayout)
        popupWindow.height = LinearLayout.LayoutParams.WRAP_CONTENT
        popupWindow.showAtLocation(constraintLayout, Gravity.CENTER, 0, 0)
    }

    // Uses the confirm layout as a two-way choice: confirm opens the photo camera and cancel the
    // video camera, each for a result.
    public fun selectSourceTypePopup() {
        val rootView = window.decorView.rootView as ViewGroup
        applyDim(rootView, 0.5f)

        val inflater = this@SpothubActivity.layoutInflater
        val sourceTypeSelectionPopup = inflater.inflate(R.layout.popup_confirm, null)
        val popupWindow = PopupWindow(sourceTypeSelectionPopup)

        // Set size of popup, centralized.
        val displayMetrics = DisplayMetrics()
        this@SpothubActivity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height : Int = displayMetrics.heightPixels
        val width : Int = (displayMetrics.widthPixels * 0.85).toInt()
        popupWindow.width  = width

        // Define function to clear rootView on popup dismissal.
        popupWindow.setOnDismissListener { clearDim(rootView) }

        // Define texts in the view.
        val popUpDescription  : TextView = sourceTypeSelectionPopup.findViewById(R.id.confirmpopup_description)
        popUpDescription.text = "Do you want to take a picture or record video?"
        val popUpHeader       : TextView = sourceTypeSelectionPopup.findViewById(R.id.confirmpopup_header)
        popUpHeader.text      = "Picture Or Video"
        val confirmButton     : Button = sourceTypeSelectionPopup.findViewById(R.id.confirmpopup_confirm_btn)
        // The confirm button becomes "Picture".
        confirmButton.text = "Picture"
        val cancelButton      : Button = sourceTypeSelectionPopup.findViewById(R.id.confirmpopup_cancel_btn)
        // The cancel button becomes "Video" and starts the recording instead of cancelling.
        cancelButton.text    = "Video"

        val cancelButton1 = sourceTypeSelectionPopup.findViewById<Button>(R.id.confirmpopup_cancel_btn)
        // The Video button gets the standard button drawable in place of the layout's own
        // background.
        cancelButton1.background = resources.getDrawable(R.drawable.standard_button, null)

        val popUpConfirmButton   : Button   = sourceTypeSelectionPopup.findViewById(R.id.confirmpopup_confirm_btn)

        // The popup closes before the camera opens.
        popUpConfirmButton.setOnClickListener {
            popupWindow.dismiss()
            val cameraIntent = Intent(this@SpothubActivity, CameraXActivity::class.java)
            // The result comes back in onActivityResult under TAKE_PICTURE_REQUEST, which reads
            // the file path from the "path" extra.
            startActivityForResult(cameraIntent, TAKE_PICTURE_REQUEST)
        }

        val popupClick : Button   = sourceTypeSelectionPopup.findViewById(R.id.confirmpopup_cancel_btn)
        // The result comes back under RECORD_VIDEO_REQUEST and goes to DisplayContentActivity.
        popupClick.setOnClickListener {
            val cameraIntent = Intent(this@SpothubActivity, CameraXVideoActivity::class.java)
            startActivityForResult(cameraIntent, RECORD_VIDEO_REQUEST)
            popupWindow.dismiss()
        }



        val constraintLayout = findViewById<ConstraintLayout>(R.id.activity_spothub)

        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.elevation = 10.0F
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow.enterTransition = Slide(Gravity.TOP)
            popupWindow.exitTransition = Slide(Gravity.RIGHT)
        }

        TransitionManager.beginDelayedTransition(constraintLayout)
        popupWindow.height = LinearLayout.LayoutParams.WRAP_CONTENT

        popupWindow.showAtLocation(
            constraintLayout,
            Gravity.CENTER,
            0,
            0
        )
    }


    // Builds one send popup for four cases: person null sends to the spot, isContent tips the
    // owner of the shown media, isRandom sends to a random user, and anything else sends to the
    // person.
    fun openSendMoneyPopup(person: Person?, isRandom: Boolean, isContent: Boolean) {
        val rootView      = window.decorView.rootView as ViewGroup
        applyDim(rootView, 0.5f)

        val inflater      = this@SpothubActivity.layoutInflater
        val sendMoneyView = inflater.inflate(R.layout.popup_send_money, null)
        val popupWindow   = PopupWindow(sendMoneyView)

        // Set size of popup, centralized.
        val displayMetrics = DisplayMetrics()
        this@SpothubActivity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height : Int = displayMetrics.heightPixels

        val width : Int = (displayMetrics.widthPixels * 0.85).toInt()
        popupWindow.width  = width

        popupWindow.setOnDismissListener { clearDim(rootView) }

        ////////////////////////////////////////////////////////////////////////////////////////////
        // Define texts in the view.

        if (person == null) {
            // The spot's title and icon stand in for a person.
            sendMoneyView.findViewById<TextView>(R.id.popup_sendmoney_header).text = "Send to " + this.spotAnnotation.spot.title
            sendMoneyView.findViewById<ImageView>(R.id.popup_sendmoney_image).setImageResource(R.drawable.active_spot)
        }

        // The header and image depend on which case applies; the send listener gets the same
        // person and isContent.
        if (person != null) {
            if (isContent) {
                // A content tip needs lastMedia; without one the method returns before the popup
                // is built.
                val mediaToTip = this.lastMedia ?: return
                sendMoneyView.findViewById<TextView>(R.id.popup_sendmoney_header).text = "Tip " + person.nickName + "s " + mediaToTip.mediaType

                val storage  = Firebase.storage
                val storageRef  = storage.getReference()
                val context = WeNanoApp.instance.applicationContext

                // The big picture loads when the person uses an uploaded image, tested through
                // imageSmall; otherwise the avatar is looked up by its lower-cased key.
                if (!person.useAvatar && person.imageSmall != "") {
                    val storageRef = storageRef.child(person.imageBig)
                    storageRef.downloadUrl.addOnSuccessListener(SendMoneyImageSuccessListener(sendMoneyView))
                } else {
                    // An empty key falls back to the alien drawable; an unknown key gives resource
                    // 0.
                    val imageID: String = person.avatarKey.toLowerCase()
                    val resId: Int
                    if (imageID != "") {
                        resId = context.resources.getIdentifier(imageID, "drawable", context.packageName)
                    } else {
                        resId = R.drawable.alien
                    }

                    sendMoneyView.findViewById<ImageView>(R.id.popup_sendmoney_image).setImageResource(resId)
                }
            } else if (!isRandom) {
                // A direct send shows the person's name and picture.
                sendMoneyView.findViewById<TextView>(R.id.popup_sendmoney_header).text = "Send to " + person.nickName

                val storage  = Firebase.storage
                val storageRef  = storage.getReference()
                val context = WeNanoApp.instance.applicationContext

                if (!person.useAvatar && person.imageSmall != "") {
                    val storageRef = storageRef.child(person.imageBig)
                    storageRef.downloadUrl.addOnSuccessListener(SendMoneyImageRefreshListener<Uri>(sendMoneyView))
                } else {
                    val imageID: String = person.avatarKey.toLowerCase()
                    val resId: Int
                    if (imageID != "") {
                        resId = context.resources.getIdentifier(imageID, "drawable", context.packageName)
                    } else {
                        resId = R.drawable.alien
                    }

                    sendMoneyView.findViewById<ImageView>(R.id.popup_sendmoney_image).setImageResource(resId)
                }
            } else {
                // A random recipient stays anonymous: a generic header and the alien image, even
                // though the person is known.
                sendMoneyView.findViewById<TextView>(R.id.popup_sendmoney_header).text = "Send to random user"
                sendMoneyView.findViewById<ImageView>(R.id.popup_sendmoney_image).setImageResource(R.drawable.alien)
            }
        }

        // Focus and text listeners act on the amount field inside this popup's view.
        sendMoneyView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setOnFocusChangeListener(SendMoneyFocusChangeListener(sendMoneyView))
        // AmountTextWatcher watches what is typed in the amount field.
        sendMoneyView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).addTextChangedListener(AmountTextWatcher(sendMoneyView))

        // Process text input and button press. Initiates payment if variables valid.
        sendMoneyView.findViewById<Button>(R.id.popup_sendmoney_send).setOnClickListener(SendMoneyClickListener(this@SpothubActivity, sendMoneyView, popupWindow, person, isContent))
        // The close button only dismisses, and the dismiss listener clears the dim.
        sendMoneyView.findViewById<Button>(R.id.popup_sendmoney_close_btn).setOnClickListener(SendMoneyCancelClickListener(popupWindow))

        ////////////////////////////////////////////////////////////////////////////////////////////

        val constraintLayout = findViewById<ConstraintLayout>(R.id.activity_spothub)

        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.elevation = 10.0F
        }

        // Builds the same top-entry, right-exit slides as the other popups, but through setters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val slideIn = android.transition.Slide()
            slideIn.slideEdge = Gravity.TOP

            val slideOut = android.transition.Slide()
            slideOut.slideEdge = Gravity.RIGHT
            popupWindow.enterTransition = slideIn
            popupWindow.exitTransition = slideOut
        }

        // Uses the platform TransitionManager rather than the androidx one the other popups use.
        android.transition.TransitionManager.beginDelayedTransition(constraintLayout)
        popupWindow.height = LinearLayout.LayoutParams.WRAP_CONTENT
        // Shown 200 pixels below the top rather than centred like the other popups.
        popupWindow.showAtLocation(constraintLayout, Gravity.TOP, 0, 200)
    }

    // Shows one user's actions: send Nano, private chat, profile and, for the host or moderators,
    // administrate. Without a user nothing opens.
    fun openSelectedUserPopup(person: Person) {
        UserManager.user?.let { user ->
            val container = window.decorView.rootView as ViewGroup
            applyDim(container, 0.5f)
            val inflater = layoutInflater.inflate(R.layout.popup_selecteduser_spothub, null)
            val popup = PopupWindow(inflater)
            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(dm)
            val height = dm.heightPixels
            popup.width = (dm.widthPixels * 0.85).toInt()
            popup.setOnDismissListener { clearDim(container) }
            // The host may administrate anyone; a moderator only non-moderators, so moderators
            // cannot administer each other. The request button is hidden in both cases.
            if(user.accountID == spotAnnotation.spot.hostAccount || (moderators.contains(user.accountID) && !moderators.contains(person.account))){
                inflater.findViewById<Button>(R.id.popup_selecteduser_administrate_btn).visibility = View.VISIBLE
                inflater.findViewById<Button>(R.id.popup_selecteduser_handlerequest_btn).visibility = View.INVISIBLE
            } else {
                inflater.findViewById<Button>(R.id.popup_selecteduser_administrate_btn).visibility = View.INVISIBLE
                inflater.findViewById<Button>(R.id.popup_selecteduser_handlerequest_btn).visibility = View.INVISIBLE
            }

            val username = inflater.findViewById<TextView>(R.id.popup_selecteduser_header)
            username.text = person.nickName

            val storage = Firebase.storage
            val storageRef = storage.reference
            val context = WeNanoApp.getInstance().applicationContext


            // The same picture-or-avatar rule as openSendMoneyPopup, with the alien drawable for
            // an empty key.
            if (!person.useAvatar && person.imageSmall != "") {
                val userImagePath = person.imageBig
                val gsReference = storageRef.child(userImagePath)
                gsReference.downloadUrl.addOnSuccessListener(
                        SelectedUserImageListener(inflater)
                )
            } else {
                // The avatar key is lower-cased because drawable names are lower case.
                val avatarString = person.avatarKey.toLowerCase()
                var avatarResID = R.drawable.alien
                if (avatarString != "") {
                    avatarResID =
                            context.resources.getIdentifier(
                                    avatarString,
                                    "drawable",
                                    context.packageName
                            )
                }
                inflater.findViewById<ImageView>(R.id.popup_selecteduser_userimage)
                        .setImageResource(
                                avatarResID
                        )
            }

            val ok_btn = inflater.findViewById<Button>(R.id.popup_selecteduser_sendnano_btn)
            // The user popup closes before the send popup opens.
            ok_btn.setOnClickListener {
                popup.dismiss()
                openSendMoneyPopup(person, isRandom = false, isContent = false)
            }

            val chat_btn = inflater.findViewById<Button>(R.id.popup_selecteduser_privatechat_btn)
            // Private chat is handled by SpotSelectedUserChatClickListener, which gets the popup
            // and the person.
            chat_btn.setOnClickListener(
                    SpotSelectedUserChatClickListener(
                            this,
                            popup,
                            person
                    )
            )

            val visitProfile_btn =
                    inflater.findViewById<Button>(R.id.popup_selecteduser_profile_btn)
            // The profile opens on top without closing this popup.
            visitProfile_btn.setOnClickListener {
                val intent = Intent(this@SpothubActivity, ContactActivity::class.java)
                intent.putExtra("person", person)
                startActivity(intent)
            }

            val administrate_btn =
                    inflater.findViewById<Button>(R.id.popup_selecteduser_administrate_btn)
            // Administration opens in its own popup after this one closes.
            administrate_btn.setOnClickListener {
                popup.dismiss()
                openAdminPopup(person)
            }

            val cancel_btn = inflater.findViewById<Button>(R.id.popup_selecteduser_close_btn)
            // Close only dismisses the popup.
            cancel_btn.setOnClickListener(CloseUserPopupListener(popup))

            popup.isOutsideTouchable = true
            popup.isFocusable = true
            popup.setBackgroundDrawable(
                    ColorDrawable(
                            Color.TRANSPARENT
                    )
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) popup.elevation = 10.0f
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                popup.enterTransition = Slide(Gravity.TOP)
                popup.exitTransition = Slide(Gravity.RIGHT)
            }

            TransitionManager.beginDelayedTransition(
                    findViewById<ConstraintLayout>(
                            R.id.activity_spothub
                    )
            )
            popup.height = ViewGroup.LayoutParams.WRAP_CONTENT

            popup.showAtLocation(
                    findViewById<ConstraintLayout>(
                            R.id.activity_spothub
                    ), Gravity.CENTER, 0, 0
            )

        }
    }

    // Opens the moderation popup for one person; four lookups fill in member, moderator, ban and
    // payout states as their handlers return.
    fun openAdminPopup(person: Person) {
        UserManager.user?.let { user ->
            // shared with the payout verification callback, which updates it
            val payoutVerified = Ref.BooleanRef()
            payoutVerified.element = false
            val container = window.decorView.rootView as ViewGroup
            applyDim(container, 0.5f)
            // The inflated view is handed to every handler, which update it in place.
            val inflater = layoutInflater.inflate(R.layout.popup_administrate_spotuser, null)
            val popup = PopupWindow(inflater)
            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(dm)
            val height = dm.heightPixels
            popup.width = (dm.widthPixels * 0.85).toInt()
            popup.setOnDismissListener { clearDim(container) }



            val username = inflater.findViewById<TextView>(R.id.popup_adminspotuser_header)
            username.text = person.nickName

            val storage = Firebase.storage
            val storageRef = storage.reference
            val context = WeNanoApp.getInstance().applicationContext


            if (!person.useAvatar && person.imageSmall != "") {
                val userImagePath = person.imageBig
                val gsReference = storageRef.child(userImagePath)
                gsReference.downloadUrl.addOnSuccessListener(
                        AdminAvatarSuccessListener(inflater)
                )
            } else {
                val avatarString = person.avatarKey.toLowerCase()
                var avatarResID = R.drawable.alien
                if (avatarString != "") {
                    avatarResID =
                            context.resources.getIdentifier(
                                    avatarString,
                                    "drawable",
                                    context.packageName
                            )
                }
                inflater.findViewById<ImageView>(R.id.popup_adminspotuser_image)
                        .setImageResource(
                                avatarResID
                        )
            }

            // Only the host sees the moderator label.
            if(spotAnnotation.spot.hostAccount == user.accountID){
                inflater.findViewById<TextView>(R.id.popup_useradm_moderator_text).visibility = TextView.VISIBLE
            } else inflater.findViewById<TextView>(R.id.popup_useradm_moderator_text).visibility = TextView.GONE

            // The payout verification label always shows.
            inflater.findViewById<TextView>(R.id.popup_useradm_verifyforpayout_text).visibility = TextView.VISIBLE

            // Membership state arrives through MemberStateHandler.
            fb.checkIsMember(spotAnnotation.spot, person, MemberStateHandler(inflater))

            // Moderator state arrives through ModeratorStateHandler.
            fb.isModerator(spotAnnotation.spot, person, ModeratorStateHandler(inflater))

            // SubscriberBanHandler also gets the activity, not just the view.
            fb.getSubscriber(spotAnnotation.spot, person, SubscriberBanHandler(this, inflater))

            // This handler sets payoutVerified, which the verify button below reads.
            fb.checkPayoutVerification(spotAnnotation.spot, person, PayoutVerifyStateHandler(payoutVerified, inflater))


            val close_btn = inflater.findViewById<Button>(R.id.popup_adminspotuser_close_btn)
            close_btn.setOnClickListener(DismissClickListener(popup))

            val member_btn = inflater.findViewById<ImageView>(R.id.popup_useradm_member_btn)
            // The member, ban and moderator buttons each get the activity, the person, the view
            // and the acting user.
            member_btn.setOnClickListener(AdminMembershipClickListener(
                this,
                person,
                inflater,
                user
            ))

            val ban_btn = inflater.findViewById<ImageView>(R.id.popup_useradm_ban_btn)
            ban_btn.setOnClickListener(AdminBanClickListener(
                this,
                person,
                inflater,
                user
            ))

            val moderator_btn = inflater.findViewById<ImageView>(R.id.popup_useradm_moderator_btn)
            moderator_btn.setOnClickListener(ModeratorButtonClickListener(
                this,
                person,
                inflater,
                user
            ))

            val verifypayout_btn = inflater.findViewById<ImageView>(R.id.popup_useradm_verifyforpayout_btn)
            // Toggles from the last known state: the server gets the negated value, the person
            // gets an activity saying they were verified or cancelled, and the local flag flips
            // last. Starting from false, the server is set true, a "verified you" activity is sent
            // and the flag becomes true.
            verifypayout_btn.setOnClickListener {
                popup.dismiss()
                fb.togglePayoutVerification(spotAnnotation.spot, person, !payoutVerified.element)
                // A fresh ID for the activity record.
                val randomPostIdentifier = UUID.randomUUID().toString()
                // The check reads the state from before the toggle.
                if (!payoutVerified.element) {
                    inflater.findViewById<TextView>(R.id.popup_useradm_verifyforpayout_text).text = "remove payout verification"
                    val activity = Activity(
                        randomPostIdentifier,
                        "",
                        person.account,
                        "light",
                        user.accountID,
                        person.account,
                        spotAnnotation.spot.title + " Spot verification change",
                        user.nickName + " verified you for payouts!",
                        "",
                        System.currentTimeMillis()/1000.0,
                        false,
                        false,
                        true,
                        user.nickName + " verified you for payouts at " + spotAnnotation.spot.title + " Spot",
                        "",
                        ""
                    )
                    fb.addActivityToDB(activity)
                } else {
                    inflater.findViewById<TextView>(R.id.popup_useradm_verifyforpayout_text).text = "verify for payouts"
                    val activity = Activity(
                        randomPostIdentifier,
                        "",
                        person.account,
                        "light",
                        user.accountID,
                        person.account,
                        spotAnnotation.spot.title + " Spot verification change",
                        user.nickName + " cancelled your payout verification",
                        "",
                        System.currentTimeMillis()/1000.0,
                        false,
                        false,
                        true,
                        user.nickName + " cancelled your payout verification at " + spotAnnotation.spot.title + " Spot",
                        "",
                        ""
                    )
                    fb.addActivityToDB(activity)
                }

                // Flipped last, so a second tap toggles back.
                payoutVerified.element = !payoutVerified.element
            }



            popup.isOutsideTouchable = true
            popup.isFocusable = true
            popup.setBackgroundDrawable(
                    ColorDrawable(
                            Color.TRANSPARENT
                    )
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) popup.elevation = 10.0f
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                popup.enterTransition = Slide(Gravity.TOP)
                popup.exitTransition = Slide(Gravity.RIGHT)
            }

            TransitionManager.beginDelayedTransition(
                    findViewById<ConstraintLayout>(
                            R.id.activity_spothub
                    )
            )
            popup.height = ViewGroup.LayoutParams.WRAP_CONTENT

            popup.showAtLocation(
                    findViewById<ConstraintLayout>(
                            R.id.activity_spothub
                    ), Gravity.CENTER, 0, 0
            )
        }
    }

    // Shows a confirm popup asking the moderators for payout verification. Without a user it
    // returns before any dim is applied.
    fun confirmVerifyRequestPopup() {
        val parent = window.decorView.rootView as ViewGroup
        // The user check comes before applyDim, so no dim is left behind on return.
        val user = UserManager.user ?: return
        applyDim(parent, 0.5f)

        val inflater: LayoutInflater = layoutInflater

        val popupView: View = inflater.inflate(R.layout.popup_confirm, null)

        val popupWindow = PopupWindow(popupView)

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = (displayMetrics.heightPixels )

        popupWindow.width = (displayMetrics.widthPixels * 0.85).toInt()
        popupWindow.setOnDismissListener { clearDim(parent) }

        val header = popupView.findViewById<TextView>(R.id.confirmpopup_header)
        header.text = "Request Verification"

        val description = popupView.findViewById<TextView>(R.id.confirmpopup_description)
        description.text = "This Spot requires users to be verified by one of the " +
                "moderators to be allowed to get payouts. Do you want to send them a request?"

        val confirmbtn = popupView.findViewById<Button>(R.id.confirmpopup_confirm_btn)
        // Confirm goes to VerifyRequestPopupConfirmListener with the popup and the user.
        confirmbtn.setOnClickListener(VerifyRequestPopupConfirmListener(this, popupWindow, user))

        val cancelbtn = popupView.findViewById<Button>(R.id.confirmpopup_cancel_btn)
        cancelbtn.setOnClickListener(VerifyRequestPopupCancelListener(popupWindow))

        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.elevation = 10.0F
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow.enterTransition = Slide(Gravity.TOP)
            popupWindow.exitTransition = Slide(Gravity.RIGHT)
        }

        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.activity_spothub))
        popupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
        popupWindow.showAtLocation(findViewById<ConstraintLayout>(R.id.activity_spothub), Gravity.CENTER, 0, 0)
    }



    // Shows the report popup for one message; the host or an eligible moderator gets a remove
    // variant instead.
    fun showReportMessagePopup(spotMessage: SpotMessage) {

        val user = UserManager.user ?: return

        val parent = window.decorView.rootView as ViewGroup
        applyDim(parent, 0.5f)

        val inflater: LayoutInflater = layoutInflater

        // The same layout serves both reports and removals.
        val popupView: View = inflater.inflate(R.layout.popup_report_business, null)

        val popupWindow = PopupWindow(popupView)

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = (displayMetrics.heightPixels)

        popupWindow.width = (displayMetrics.widthPixels * 0.85).toInt()

        // The host, or a moderator acting on a non-moderator's message, removes instead of reporting
        val canAdministrate = user.accountID == spotAnnotation.spot.hostAccount ||
                moderators.contains(user.accountID) && !moderators.contains(spotMessage.sender)
        // Only the texts differ between the two variants here; the send button below picks the
        // action.
        if  (canAdministrate) {
            val header = popupView.findViewById<TextView>(R.id.reportbusiness_header)
            header.text = "Remove Message"

            val description = popupView.findViewById<TextView>(R.id.reportbusiness_description)
            description.text =
                "If you wish to rempve the following message: ${spotMessage.message} from ${spotMessage.senderUserName} please explain why and remove it"

            val headerEt = popupView.findViewById<TextView>(R.id.reportbusiness_et_header)
            headerEt.text = "Enter reason for removing this message"

            val button = popupView.findViewById<Button>(R.id.reportbusiness_sendreport_btn)
            button.text = "Remove Message"
        } else {
            val header = popupView.findViewById<TextView>(R.id.reportbusiness_header)
            header.text = "Report Message"

            val description = popupView.findViewById<TextView>(R.id.reportbusiness_description)
            description.text =
                "If you wish to report the following message: ${spotMessage.message} from ${spotMessage.senderUserName} please explain why and submit it"

            val headerEt = popupView.findViewById<TextView>(R.id.reportbusiness_et_header)
            headerEt.text = "Enter reason for reporting this message"

            val button = popupView.findViewById<Button>(R.id.reportbusiness_sendreport_btn)
            button.text = "Report Message"
        }

        popupWindow.setOnDismissListener { clearDim(parent) }

        val sendBtn = popupView.findViewById<Button>(R.id.reportbusiness_sendreport_btn)
        sendBtn.setOnClickListener {

            val businessEt = popupView.findViewById<EditText>(R.id.reportbusiness_et)
            val reportText = businessEt.text.toString()

            // Reasons under 5 characters are refused inside the popup: "spam" is refused and
            // "spam!" passes.
            if (reportText.length < 5) {
                val statusLabel = popupView.findViewById<TextView>(R.id.reportbusiness_status)
                statusLabel.text = "Minimum 5 characters"
                return@setOnClickListener
            } else {
                // Removal stores a report with true and marks the message deleted on the server;
                // reporting goes through reportPost.
                if (canAdministrate) {
                    fb.addMessageReport(spotMessage, reportText, true)
                    // The message object is changed here and then written back.
                    spotMessage.deleted = true
                    fb.updateSpotMessage(spotMessage)
                    popupWindow.dismiss()
                } else {
                    reportPost(spotMessage, reportText)
                    popupWindow.dismiss()
                }
            }

        }

        val cancelbtn = popupView.findViewById<Button>(R.id.reportbusiness_close_btn)
        cancelbtn.setOnClickListener(ReportMessagePopupCloseListener(popupWindow))

        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.elevation = 10.0F
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow.enterTransition = Slide(Gravity.TOP)
            popupWindow.exitTransition = Slide(Gravity.RIGHT)
        }

        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.activity_spothub))
        popupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
        popupWindow.showAtLocation(findViewById<ConstraintLayout>(R.id.activity_spothub), Gravity.CENTER, 0, 0)
    }


    // Shows the report popup for one media item; the host or an eligible moderator removes it
    // instead.
    fun showReportContentPopup(spotMedia: SpotMedia) {
        val user = UserManager.user ?: return
        val parent = window.decorView.rootView as ViewGroup
        applyDim(parent, 0.5f)

        val inflater: LayoutInflater = layoutInflater

        val popupView: View = inflater.inflate(R.layout.popup_report_business, null)

        val popupWindow = PopupWindow(popupView)

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = (displayMetrics.heightPixels)

        popupWindow.width = (displayMetrics.widthPixels * 0.85).toInt()

        // The host, or a moderator acting on a non-moderator's content, removes instead of reporting
        val canAdministrate = user.accountID == spotAnnotation.spot.hostAccount ||
                moderators.contains(user.accountID) && !moderators.contains(spotMedia.owner.account)

        // The same host and moderator rule as showReportMessagePopup, based on the owner's
        // account.
        if (canAdministrate) {
            val header = popupView.findViewById<TextView>(R.id.reportbusiness_header)
            header.text = "Remove Content"

            val description = popupView.findViewById<TextView>(R.id.reportbusiness_description)
            description.text =
                "If you wish to remove the content from ${spotMedia.owner.nickName} please explain why and then tap below to remove it"

            val headerEt = popupView.findViewById<TextView>(R.id.reportbusiness_et_header)
            headerEt.text = "Enter reason for removing this message"

            val button = popupView.findViewById<Button>(R.id.reportbusiness_sendreport_btn)
            button.text = "Remove Content"
        } else {
            val header = popupView.findViewById<TextView>(R.id.reportbusiness_header)
            header.text = "Report Content"

            val description = popupView.findViewById<TextView>(R.id.reportbusiness_description)
            description.text =
                "If you wish to report this content from ${spotMedia.owner.nickName} please explain why and submit the report"

            val headerEt = popupView.findViewById<TextView>(R.id.reportbusiness_et_header)
            headerEt.text = "Enter reason for reporting this message"

            val button = popupView.findViewById<Button>(R.id.reportbusiness_sendreport_btn)
            button.text = "Report Content"
        }

        popupWindow.setOnDismissListener { clearDim(parent) }

        val sendBtn = popupView.findViewById<Button>(R.id.reportbusiness_sendreport_btn)
        sendBtn.setOnClickListener {

            val businessEt = popupView.findViewById<EditText>(R.id.reportbusiness_et)
            val reportText = businessEt.text.toString()

            if (reportText.length < 5) {
                val statusLabel = popupView.findViewById<TextView>(R.id.reportbusiness_status)
                statusLabel.text = "Minimum 5 characters"
                return@setOnClickListener
            } else {
                // Removal bans the media and clears its approval in one update; the reason text is
                // not stored on this path.
                if (canAdministrate) {
                    spotMedia.banned = true
                    spotMedia.approved = false
                    fb.updateMedia(spotMedia)
                    popupWindow.dismiss()
                } else {
                    // A plain report goes to the moderators through reportContent.
                    reportContent(spotMedia, reportText)
                    popupWindow.dismiss()
                }
            }

        }

        val cancelbtn = popupView.findViewById<Button>(R.id.reportbusiness_close_btn)
        cancelbtn.setOnClickListener(ReportContentPopupCloseListener(popupWindow))

        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.elevation = 10.0F
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow.enterTransition = Slide(Gravity.TOP)
            popupWindow.exitTransition = Slide(Gravity.RIGHT)
        }

        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.activity_spothub))
        popupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
        popupWindow.showAtLocation(findViewById<ConstraintLayout>(R.id.activity_spothub), Gravity.CENTER, 0, 0)
    }

    // Shows one market item with a main button that depends on who is looking and how far away
    // they are. Without a user nothing opens.
    fun showMarketItemPopup(marketItem: MarketItem)
    {
        val user = UserManager.user
        if(user != null) {
            // Without a location the coordinates fall back to 0, 0, so the distance is measured
            // from there.
            val currentLocationObject = WeNanoApp.currentLocationObject
            val userLocation = LatLng(
                currentLocationObject?.latitude ?: 0.0,
                currentLocationObject?.longitude ?: 0.0
            )
            // An unknown distance counts as -1 and so as in range.
            val distanceFromSpot =
                distanceCurToSpot(spotAnnotation.coordinate, userLocation)?.toLong() ?: -1L
            // Free contact is allowed within three times the spot's payout distance
            val canContactSeller = distanceFromSpot <= spotAnnotation.spot.distancePayout* 3

            val parent = window.decorView.rootView as ViewGroup
            applyDim(parent, 0.5f)

            val inflater =
                getLayoutInflater().inflate(R.layout.popup_view_item, null)
            val window = PopupWindow(inflater)

            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val height = displayMetrics.heightPixels

            window.width = (displayMetrics.widthPixels * 0.85).toInt()

            window.setOnDismissListener { clearDim(parent) }

            val tvTitle = inflater.findViewById<TextView>(R.id.viewitem_title)
            tvTitle.text = marketItem.title
            val tvDescription = inflater.findViewById<TextView>(R.id.viewitem_description)
            tvDescription.text = marketItem.description
            val tvAmount = inflater.findViewById<TextView>(R.id.viewitem_amountlabel)
            tvAmount.text = marketItem.price.toString() + " Nano"

            // The seller sees Set As Sold and the edit button; others in range see Contact Seller;
            // everyone else sees Chat With Seller.
            if(marketItem.seller == user.accountID){
                inflater.findViewById<TextView>(R.id.viewitem_info).text =
                    "You have listed this item, set is as sold or tap the edit button in the top right to change setting or remove listing"
                inflater.findViewById<Button>(R.id.viewitem_main_btn).text =
                    "Set As Sold"
                inflater.findViewById<Button>(R.id.viewitem_main_btn).background =
                    this.getDrawable(R.drawable.cancel_button)

                inflater.findViewById<TextView>(R.id.viewitem_edit_btn).visibility = View.VISIBLE

            }
            else if(canContactSeller) {
                inflater.findViewById<TextView>(R.id.viewitem_info).text =
                    "You are within 3 x the range of this Spot and can contact the seller for free"
                inflater.findViewById<Button>(R.id.viewitem_main_btn).text =
                    "Contact Seller"
                inflater.findViewById<Button>(R.id.viewitem_main_btn).background =
                    this.getDrawable(R.drawable.standard_button)

                inflater.findViewById<TextView>(R.id.viewitem_edit_btn).visibility = View.INVISIBLE

            }
            else
            {
                inflater.findViewById<TextView>(R.id.viewitem_info).text =
                    "You are outside the 3 x range of this Spot. You can still contact the seller over private chat, but you might have to pay a small amount to start the conversation"
                inflater.findViewById<Button>(R.id.viewitem_main_btn).text =
                    "Chat With Seller"
                inflater.findViewById<Button>(R.id.viewitem_main_btn).background =
                    this.getDrawable(R.drawable.standard_button)

                inflater.findViewById<TextView>(R.id.viewitem_edit_btn).visibility = View.INVISIBLE

            }

            // Moderators can always edit, whatever branch above hid the button.
            if(moderators.contains(user.accountID)){
                inflater.findViewById<TextView>(R.id.viewitem_edit_btn).visibility = View.VISIBLE
            }

            val storageRef = Firebase.storage.reference
            val context = WeNanoApp.instance.applicationContext

            // An item without an image path shows the app logo.
            if(marketItem.imagePath.isNotEmpty()) {
                val imageRef = storageRef.child(marketItem.imagePath)
                imageRef.downloadUrl.addOnSuccessListener(MarketItemImageLoader<Uri>(inflater))
            }
            else
            {
                val imgView = inflater.findViewById<ImageView>(R.id.viewitem_image)
                imgView.setImageResource(R.drawable.app_logo)
            }

            // MarketItemPopupClickListener gets the range result computed above along with the
            // item and the popup.
            inflater.findViewById<Button>(R.id.viewitem_main_btn).setOnClickListener(
                MarketItemPopupClickListener(this, user, marketItem, window, canContactSeller))

            // Edit closes the popup and opens ListItemActivity with isNew false.
            inflater.findViewById<TextView>(R.id.viewitem_edit_btn).setOnClickListener(
                object: View.OnClickListener {
                    override fun onClick(v: View) {
                        window.dismiss()

                        val intent = Intent(
                            this@SpothubActivity,
                            ListItemActivity::class.java
                        )
                        intent.putExtra("marketItem", marketItem)
                        intent.putExtra("spot", spotAnnotation.spot)
                        intent.putExtra("isNew", false)
                        startActivity(intent)
                    }
                })

            inflater.findViewById<Button>(R.id.viewitem_close_btn).setOnClickListener(
                MarketItemPopupCloseListener(window)
            )

            window.isOutsideTouchable = true
            window.isFocusable = true

            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.elevation = 10.0F
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val slideIn = android.transition.Slide()
                slideIn.slideEdge = Gravity.TOP

                val slideOut = android.transition.Slide()
                slideOut.slideEdge = Gravity.RIGHT
                window.enterTransition = slideIn
                window.exitTransition = slideOut
            }

            android.transition.TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.activity_spothub))

            window.height = WindowManager.LayoutParams.WRAP_CONTENT

            window.showAtLocation(findViewById(R.id.activity_spothub) as ConstraintLayout, Gravity.CENTER, 0, 0);
        }
    }

    // Shows an alert with one button. Without a user nothing opens. The tag chains popups: Intro
    // leads to Rules, Rules to the source-type picker, VerificationContent to
    // AlertPopupClickListener and FallBack to VerifyLocationFallbackActivity; any other tag, an
    // empty one included, only dismisses.
    fun showAlertPopup(header: String, message: String, tag: String, btnTitle: String)
    {
       val currentUser = UserManager.user

        if(currentUser != null) {
            val parent = window.decorView.rootView as ViewGroup
            applyDim(parent, 0.5f)

            val inflater =
                getLayoutInflater().inflate(R.layout.popup_alert, null)
            val window = PopupWindow(inflater)

            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val height = displayMetrics.heightPixels

            window.width = (displayMetrics.widthPixels * 0.85).toInt()

            val tvHeader = inflater.findViewById<TextView>(R.id.popupalert_header)
            tvHeader.text = header
            val tvDescription = inflater.findViewById<TextView>(R.id.popupalert_description)
            tvDescription.text = message
            val tvMainButton = inflater.findViewById<Button>(R.id.popupalert_mainbtn)
            tvMainButton.text = btnTitle

            // Intro opens the Rules alert, whose tag then leads to the picture or video choice.
            if(tag == "Intro"){
                inflater.findViewById<Button>(R.id.popupalert_mainbtn).setOnClickListener(
                    object: View.OnClickListener {
                        override fun onClick(v: View?) {
                            window.dismiss()
                            showAlertPopup(
                                "Rules",
                                "No Nudity \n \n No Violence \n \n No Hateful Imagey \n \n  " +
                                        "Use your best judgement and we will also use ours. \n \n Attempts to post content unsuitable for general audiences will not be approved. Repeated attempts to post unsuitable content could result in a ban from key app features.",
                                "Rules", "Continue")
                        }
                    })
            }
            else if(tag == "Rules")
            {
                inflater.findViewById<Button>(R.id.popupalert_mainbtn).setOnClickListener(
                    object: View.OnClickListener {
                        override fun onClick(v: View?) {
                            window.dismiss()
                            selectSourceTypePopup()
                        }
                    })
            }
            else if(tag == "VerificationContent")
            {
                // VerificationContent hands the popup to AlertPopupClickListener.
                inflater.findViewById<Button>(R.id.popupalert_mainbtn).setOnClickListener(
                    AlertPopupClickListener(this, window)
                )
            }
            else if(tag == "FallBack") {
                // FallBack opens the location fallback with the spot and position.
                inflater.findViewById<Button>(R.id.popupalert_mainbtn).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {

                            window.dismiss()
                            val intent = Intent(
                                this@SpothubActivity,
                                VerifyLocationFallbackActivity::class.java
                            )
                            intent.putExtra("spot", spotAnnotation.spot)
                            // A missing location is sent as 0.0 for both coordinates.
                            intent.putExtra("latitude",
                                WeNanoApp.currentLocationObject?.latitude ?: 0.0)
                            intent.putExtra("longitude",
                                WeNanoApp.currentLocationObject?.longitude ?: 0.0)
                            startActivity(intent)
                        }
                    }
                )
            }
            else
            {
                // Any other tag only closes the popup.
                inflater.findViewById<Button>(R.id.popupalert_mainbtn).setOnClickListener(
                   AlertPopupDismissListener(window)
                )
            }

            // Like the other popups, only this dismiss listener clears the dim.
            window.setOnDismissListener { clearDim(parent) }

            window.isOutsideTouchable = true
            window.isFocusable = true

            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.elevation = 10.0F
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.enterTransition = Slide(Gravity.TOP)
                window.exitTransition = Slide(Gravity.RIGHT)
            }

            TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.activity_spothub))

            window.height = WindowManager.LayoutParams.WRAP_CONTENT

            window.showAtLocation(findViewById(R.id.activity_spothub) as ConstraintLayout, Gravity.CENTER, 0, 0);
        }
    }

    // Shows the market disclaimer; only Continue opens PrivateChatActivity, and closing it any
    // other way opens nothing. Without a user nothing opens.
    fun showMarketDisclaimerPopup(person: Person, privateChat: PrivateChat?)
    {
        val currentUser = UserManager.user

        if(currentUser != null) {
            val parent = window.decorView.rootView as ViewGroup
            applyDim(parent, 0.5f)

            val inflater =
                getLayoutInflater().inflate(R.layout.popup_alert, null)
            val window = PopupWindow(inflater)

            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val height = displayMetrics.heightPixels

            window.width = (displayMetrics.widthPixels * 0.85).toInt()

            val tvHeader = inflater.findViewById<TextView>(R.id.popupalert_header)
            tvHeader.text = "DISCLAIMER"
            val tvDescription = inflater.findViewById<TextView>(R.id.popupalert_description)
            tvDescription.text = "WE DO NOT SELL, RENT OR OTHERWISE MAKE AVAILABLE ANY GOODS, REAL ESTATE OR SERVICES. " +
                                "WE ARE NOT RESPONSIBLE OR LIABLE FOR ANY SUCH LISTINGS, " +
                                "FOR ANY TRANSACTIONS LISTINGS (EXCEPT AS SET FORTH IN THIS AGREEMENT) " +
                                "AND SUCH LISTINGS DO NOT CONSTITUTE AN OFFER FROM THE COMPANY. " +
                                "PLEASE USE CAUTION AND COMMON SENSE WHEN BUYING, SELLING, LEASING, HIRING " +
                                "OR OTHERWISE PARTICIPATING IN ANY TRANSACTION REGARDING A LISTING, OR MAKING " +
                                "OR RECEIVING PAYMENT FOR ANY LISTING."
            val tvMainButton = inflater.findViewById<Button>(R.id.popupalert_mainbtn)
            tvMainButton.text = "Continue"

            // Continue closes the disclaimer and opens the chat with the seller.
            inflater.findViewById<Button>(R.id.popupalert_mainbtn).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {

                        window.dismiss()
                        val intent = Intent(
                            this@SpothubActivity,
                            PrivateChatActivity::class.java
                        )
                        intent.putExtra("person", person)
                        // privateChat may be null and is passed on as it is.
                        intent.putExtra("privateChat", privateChat)
                        startActivity(intent)
                    }
                }
            )

            window.setOnDismissListener { clearDim(parent) }

            window.isOutsideTouchable = true
            window.isFocusable = true

            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.elevation = 10.0F
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.enterTransition = Slide(Gravity.TOP)
                window.exitTransition = Slide(Gravity.RIGHT)
            }

            TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.activity_spothub))

            window.height = WindowManager.LayoutParams.WRAP_CONTENT

            window.showAtLocation(
                findViewById(R.id.activity_spothub) as ConstraintLayout,
                Gravity.CENTER,
                0,
                0
            );
        }
    }

    // A plain dialog with one neutral button that only closes it; nothing is shown while the
    // activity is finishing.
    fun standardPopup(title: String, message: String, buttonTitle: String) {
        val builder = AlertDialog.Builder(this)
        with(builder) {
            setTitle(title)
            setMessage(message)
            setNeutralButton(buttonTitle) { _, _ -> }
            // Inside with, isFinishing and show refer to the activity and the builder
            // respectively.
            if (!isFinishing) {
                show()
            }
        }
    }


    private fun checkSafetyNet(nouncePrefix:String){
        var safetyNet = SafetyNet(nouncePrefix,this,{ },{ })
        safetyNet.start()
    }

    // Call SafetyNet attestation to return certificate
    private fun getSafetyNetToken(completion: (safetyNetToken:String?, errorMessage:String?) -> Unit){
        // Run SafetyNet attestation and get JWS output
        val userId = auth.currentUser?.uid
        // A cached token is reused; an empty one with no signed-in user fails with an error;
        // otherwise a new attestation runs with the uid as its nonce prefix.
        when {
            snToken == "" -> {
                when {
                    userId == null -> {
                        val errorMessage = "Error 1: Token failed?"
                        completion(null, errorMessage)
                    }
                    else -> {
                        // Run attestation
                        SafetyNet(userId,this,
                                {attResult ->
                                    WeNanoApp.sPrefs.safetyNetToken = attResult.jwsResult // Save cert in prefs
                                    // The new token is cached both here and in prefs, so later
                                    // calls reuse it until snToken is reset.
                                    snToken = attResult.jwsResult
                                    completion(attResult.jwsResult,null) },
                                {exception -> completion(null, exception.message) }).start()
                    }
                }
            }
            else -> {
                // Since we already have a token present, call completion with it.
                completion(snToken,null)
            }
        }
    }

    // Function to convert DP to pixels (used for drawing)
    fun Int.toDp(context: Context): Int = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), context.resources
            .displayMetrics).toInt()

    /**
     * For round(3.14159, 2) the multiplier is 100, round(314.159) = 314, and the result is 3.14.
     * kotlin.math.round breaks ties toward even, so round(2.5, 0) gives 2.0. A negative decimals
     * repeats nothing and rounds to a whole number.
     */
    fun round(value: Double, decimals: Int): Double {
        var multiplier = 1.0
        repeat(decimals) { multiplier *= 10 }
        return kotlin.math.round(value * multiplier) / multiplier
    }

    // Returns the bitmap as JPEG bytes at the given quality, from 0 to 100.
    private fun compressBitmap(bitmap: Bitmap, quality: Int):ByteArray{
        val baos = ByteArrayOutputStream()
        // The quality is applied because the format is JPEG; compress writes into the in-memory
        // stream.
        bitmap.compress(Bitmap.CompressFormat.JPEG,quality,baos) // 10 would be very poor quality
        return baos.toByteArray()
    }

    // Each update replaces the marker and circle and recentres at zoom 5; a null spot leaves the
    // map as it was. mMap must already be set, which onMapReady ensures and onRestart checks.
    fun listenToIss() {
        fb.listenToIss { spot, listener ->
            issListener = listener
            // Only a non-null spot moves the marker.
            if (spot != null) {
                addIssOnMap(spot)
                val newLatLng = LatLng(spot.latitude, spot.longitude)
                // Zoom 5 shows a wide region around the reported position.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(newLatLng, 5f))
            }
        }
    }

    // Removes the previous marker first so only one is ever drawn, then redraws the payout circle.
    private fun addIssOnMap(spot: Spot){
        issSpot?.remove()
        // The icon is scaled to 0.6 and anchored at its centre over the position.
        issSpot = mMap.addMarker(MarkerOptions()
            .position(LatLng(spot.latitude, spot.longitude))
            .title(spot.title)
            .icon(CommonHelper().getBitmapDescriptor(this, R.drawable.iss,0.6))
            .alpha(1f)
            .anchor(0.5f,0.5f)
        )

        selectedSpotCircle?.remove()    // Remove existing circle
        addSpotCircle(spot)
    }

    // Draws one marker for the spot, sized from the zoom.
    private fun addSpotOnMap(spotAnnotationItem: SpotAnnotation, zoom:Float){
        Log.d("INITIALZOOM", zoom.toString())

        // Calculate marker size
        var markerSize = 0.16 * zoom
        // Zoom 3 gives 0.48, and zoom 4 or more reaches the cap of 0.6.
        if (markerSize > 0.6) markerSize = 0.6
        // Only global spots tag their marker with the annotation and the "Spot" snippet.
        if (spotAnnotationItem.spot.isGlobal){
            val marker = mMap.addMarker(MarkerOptions()
                    .position(spotAnnotationItem.coordinate)
                    .title(spotAnnotationItem.spot.title)
                    .icon(CommonHelper().getBitmapDescriptor(this, getMarkerIcon(spotAnnotationItem.icon),markerSize))
                    .alpha(spotAnnotationItem.alpha)
                    .anchor(0.5f, 0.5f)
            )
            // The annotation rides on the marker's tag.
            marker.tag = spotAnnotationItem
            marker.snippet = "Spot" // So we know it's our special marker
        } else {
            mMap.addMarker(MarkerOptions()
                    .position(spotAnnotationItem.coordinate)
                    .title(spotAnnotationItem.spot.title)
                    .icon(CommonHelper().getBitmapDescriptor(this, getMarkerIcon(spotAnnotationItem.icon),markerSize))
                    .alpha(spotAnnotationItem.alpha)
                    .anchor(0.5f, 0.5f))
            }
        }


    // Maps the annotation's icon key to a drawable; unknown keys, empty included, use the active
    // spot icon.
    private fun getMarkerIcon(icon:String):Int {
        return when (icon) {
            "inactive" -> {
                R.drawable.inactive_spot
            }
            "empty" -> {
                R.drawable.empty_spot
            }
            "special" -> {
                R.drawable.special_spot
            }
            "owner" -> {
                R.drawable.user_spot
            }
            else -> {
                R.drawable.active_spot
            }
        }
    }

    // Draws a non-clickable circle of the payout radius around the spot, replacing the previous
    // one.
    private fun addSpotCircle(spot: Spot){
        selectedSpotCircle?.remove()    // Remove existing circle
        // CircleOptions takes the radius in metres, so distancePayout is drawn as metres.
        val radius = spot.distancePayout
        // A solid stroke with a translucent fill.
        val strokeColor = Color.rgb(79,153,140)
        val shadeColor = Color.argb(93,128,202,188)
        val circle = mMap.addCircle(CircleOptions().clickable(false)
                .center(LatLng(spot.latitude, spot.longitude))
                .radius(radius.toDouble())
                .strokeWidth(10f)
                .strokeColor(strokeColor)
                .fillColor(shadeColor))

        // The spot rides on the circle's tag.
        circle.tag = spot
        selectedSpotCircle = circle
    }

    // Keeps the map, turns off the map toolbar and then draws either the moving position of one
    // account or the spot with its circle.
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        val uiSettings = mMap.uiSettings
        // Without the toolbar, marker taps do not offer navigation shortcuts.
        uiSettings.isMapToolbarEnabled = false

        // Spots with an image get nothing drawn on the map, unless it is the ISS
        if (spotAnnotation.spot.spotAccount != "nano_3fbrey95jwskz8zax1ssc5jzbih6gxfbtw4qwsn8pssxcnq7c87nx135bwxu" && spotAnnotation.spot.spotImage != "") return

        // Zoom in on ISS or add spot on map
        if (spotAnnotation.spot.spotAccount == "nano_3fbrey95jwskz8zax1ssc5jzbih6gxfbtw4qwsn8pssxcnq7c87nx135bwxu"){
            listenToIss()
        } else {

            // Calculate the zoom level from the payout radius
            var initialZoom : Double = 16 - log(spotAnnotation.spot.distancePayout.toDouble() / 700 * 4, 2.0)
            // distancePayout 700 gives 16 - log2(4) = 14, 175 gives 16, and 5600 gives 11. A
            // distance of 0 makes the log negative infinity, so the zoom becomes infinity and is
            // capped to 16 below.
            Log.d("NEWZOOMLEVEL",initialZoom.toString())
            if (initialZoom > 16) initialZoom = 16.0 // Never zoom in beyond 16
            if (initialZoom < 3) initialZoom = 3.0 // Never zoom out beyond 3

            Log.d("NEWZOOMLEVEL2",initialZoom.toString())
            // The Maps API takes zoom as a Float.
            val initialZoomFloat = initialZoom.toFloat()

            // Add to the map
            addSpotOnMap(spotAnnotation,initialZoomFloat)

            // Add spot circle
            addSpotCircle(spotAnnotation.spot)

                // Centres on the spot at the zoom computed above.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(spotAnnotation.coordinate.latitude,spotAnnotation.coordinate.longitude), initialZoomFloat))
        }
    }

    // Load the background video from its uri in firebase storage and start it
    internal fun configureVideoView(content: SpotMedia) {
        // Plays a media item in the background video view once its download URL is known.
        val storageReference = Firebase.storage.reference
        val context = WeNanoApp.instance.applicationContext
        // content.url is a Storage path; its download URL is fetched and then played.
        val pathReference = storageReference.child(content.url)
        // The video is set and started only on success; a failed lookup leaves the view as it was.
        pathReference.downloadUrl.addOnSuccessListener { Uri ->
            findViewById<VideoView>(R.id.spothub_background_video).setVideoPath(Uri.toString())
            findViewById<VideoView>(R.id.spothub_background_video).start() // Start video loop
        }
    }

    // Only the camera permission is checked, for both picture and video capture.
    private fun checkPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    // The answer arrives in onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
    private fun requestPermission() {
        ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA), PERMISSION_REQUEST_CODE)
    }

    // Result of granting camera permissions
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only results for this request code are looked at.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An interrupted request delivers empty arrays
            val cameraRequested = permissions.isNotEmpty() && permissions[0] == android.Manifest.permission.CAMERA
        }
    }

    // Adds a black drawable over the whole parent through its overlay; popups call it before
    // showing and clear it in their dismiss listeners.
    fun applyDim(parent: ViewGroup, dimAmount:Float){
        val dim = ColorDrawable(Color.BLACK)
        dim.setBounds(0, 0, parent.width, parent.height)
        // dimAmount 0.5 gives alpha 127, half-opaque black; the bounds use the parent's size at
        // call time.
        dim.alpha = (255 * dimAmount).toInt()
        val overlay = parent.overlay
        // Each call adds another layer, so two stacked popups dim twice.
        overlay.add(dim)
    }

    // Removes every overlay drawable at once.
    fun clearDim(parent: ViewGroup){
        val overlay = parent.overlay
        // This also removes dims added by other popups that are still open.
        overlay.clear()
    }

    // Order must match the Parcel constructor: annotation, chat, then subscription.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(spotAnnotation, flags)
        parcel.writeParcelable(spotChat, flags)
        parcel.writeParcelable(spotChatSubscription, flags)
    }

    // 0 means the parcel holds no file descriptors.
    override fun describeContents(): Int {
        return 0
    }


    // Rebuilds the object through the Parcel constructor, so only the three parcelled fields are
    // restored.
    companion object CREATOR : Parcelable.Creator<SpothubActivity> {
        override fun createFromParcel(parcel: Parcel): SpothubActivity {
            return SpothubActivity(parcel)
        }

        override fun newArray(size: Int): Array<SpothubActivity?> {
            return arrayOfNulls(size)
        }
    }

}
