/*
 * Runs a charity hub screen: a spot chat tied to a charity, shown over a background gallery of
 * images and videos, with donation, report and moderation popups. onCreate reads the spot
 * annotation, chat, charity and optional subscription from the intent, builds the message list and
 * wires every control once. onStart, onRestart and onResume then call updateStyle, which registers
 * backend listeners through the shared FirebaseHelper and, once the user is found not banned,
 * opens the message stream. onStop and onDestroy remove those registrations again. The medias
 * list, currentMediaIndex and lastMedia are shared by the gallery methods, and a pinch on the chat
 * or background moves between chat and gallery mode.
 */
package com.obneren.WeNanoLight

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.transition.Slide
import android.transition.TransitionManager
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.ScaleGestureDetector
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
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage
import com.squareup.picasso.Picasso
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.AuthenticationHelper
import com.obneren.WeNanoLight.Helpers.RPCApiHelper
import com.obneren.WeNanoLight.Helpers.TransactionHelper
import com.obneren.WeNanoLight.Helpers.addKeyboardToggleListener
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.Charity
import com.obneren.WeNanoLight.Models.Donor
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.ServerRequest
import com.obneren.WeNanoLight.Models.SpotAnnotation
import com.obneren.WeNanoLight.Models.SpotChat
import com.obneren.WeNanoLight.Models.SpotChatSubscription
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.Transaction
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.Models.spotSubscriber
import com.obneren.WeNanoLight.ViewComponents.DonorList
import com.obneren.WeNanoLight.ViewComponents.SpotmessagesList

import java.io.ByteArrayOutputStream
import java.util.UUID

import kotlin.math.round

/**
 * Also Parcelable: writeToParcel writes spotAnnotation, spotChat, charity and
 * spotChatSubscription, and the parcel constructor reads them back in that same order, so both
 * must change together.
 */
class CharityhubActivity : AppCompatActivity, Parcelable {
    private var auth: FirebaseAuth? = null
    private var firebaseStore: FirebaseStorage? = null
    private var storageReference: StorageReference? = null
    /**
     * Single FirebaseHelper shared by every method and popup here, so all backend reads, writes
     * and listener registrations go through this one instance.
     */
    val fb: FirebaseHelper = FirebaseHelper()
    /**
     * Used only by sendDonation and sendToPerson, which hand it a handler object that acts once
     * authentication finishes.
     */
    private val authenticationHelper = AuthenticationHelper(this, this)
    val nodeRequest = RPCApiHelper(this)
    val transactionHelper = TransactionHelper(this)
    private val serverRequest = ServerRequest(this)
    private val RPCHelper = RPCApiHelper(this)
    lateinit var linearLayoutManager : LinearLayoutManager
    lateinit var adapter : SpotmessagesList
    /**
     * SpotmessagesList is built from this list in onCreate, and the keyboard listener scrolls to
     * its last index whenever the keyboard opens or closes.
     */
    var spotMessages : ArrayList<SpotMessage> = ArrayList<SpotMessage>()
    /**
     * Account IDs of moderators, replaced by each checkModerator fetch with the host appended if
     * absent; the user and report popups test it to decide who may administer or remove.
     */
    var moderators : ArrayList<String> = ArrayList<String>()
    var members : ArrayList<String> = ArrayList<String>()
    /**
     * IDs of messages reported by this user; replaced by the fetch in updateStyle, appended by
     * reportPost, and the message list is redrawn after each change.
     */
    var reportedMessages : ArrayList<String> = ArrayList<String>()
    /**
     * This and the other ListenerRegistration fields are removed and set to null in both onStop
     * and onDestroy; checkChatAvailability only starts a message stream while spotMessageListener
     * is null.
     */
    var spotListener : ListenerRegistration? = null
    /**
     * Scale factor of the previous pinch event.
     */
    private var oldPinchScale : Float = 1f
    lateinit var currentPhotoPath: String
    var isBanned : Boolean = false
    var isMember : Boolean = false
    /**
     * Set by checkModerator, true at once for the host and otherwise after an async lookup;
     * toggleGalleryMode reads it to choose whether the admin or the info button is hidden in
     * gallery mode.
     */
    private var isModerator : Boolean = false
    var spotMessageListener : ListenerRegistration? = null
    private var mediaListener : ListenerRegistration? = null
    var charityListener : ListenerRegistration? = null
    var memberListener : ListenerRegistration? = null
    /**
     * Gallery items for this spot, merged by ID in the media callback of updateStyle;
     * getRandomContent and getContent index into it.
     */
    private var medias : ArrayList<SpotMedia> = ArrayList<SpotMedia>()
    /**
     * Null until getRandomContent first picks an item; getContent does nothing while it is null,
     * so previous and next only work after a random pick.
     */
    private var currentMediaIndex : Int? = null
    /**
     * Media item currently on the background. onPause and onStop reset it to null for video or
     * movie items, and several paths call getRandomContent only while it is null.
     */
    var lastMedia : SpotMedia? = null
    /**
     * Application context used for drawable lookups by name, so those lookups depend on resources,
     * not on this activity's lifecycle.
     */
    private val c: Context = WeNanoApp.getInstance().applicationContext

    var bansListener : ListenerRegistration? = null
    lateinit var spotAnnotation: SpotAnnotation
    private lateinit var selectedPost: SpotMessage
    var spotMessage : SpotMessage? = null
    private lateinit var spotChat : SpotChat
    var spotChatSubscription : SpotChatSubscription? = null
    lateinit var charity : Charity


    /**
     * No-argument constructor used when the system creates the activity; every lateinit field is
     * then set in onCreate.
     */
    constructor()
    /**
     * Rebuilds the four fields in the order writeToParcel wrote them; the first three use !!, so a
     * parcel holding null for any of them throws here.
     */
    constructor(parcel: Parcel) : this() {
        spotAnnotation = parcel.readParcelable(SpotAnnotation::class.java.classLoader)!!
        spotChat = parcel.readParcelable(SpotChat::class.java.classLoader)!!
        charity = parcel.readParcelable(Charity::class.java.classLoader)!!
        spotChatSubscription = parcel.readParcelable(SpotChatSubscription::class.java.classLoader)
    }

    /**
     * All setup, including the lateinit spotAnnotation, spotChat and charity, happens only when a
     * user is signed in. onStart, onRestart and onResume return early when this branch has not
     * run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_charityhub)

        // Keeps the soft keyboard closed when the screen opens, since the text input starts hidden
        // until checkChatAvailability allows chatting.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //set soft keyboard invisible

        val user = UserManager.user
        if(user != null) {
            val storage = Firebase.storage
            val storageRef = storage.reference

            // Initialize Firebase Auth
            auth = FirebaseAuth.getInstance()

            firebaseStore = FirebaseStorage.getInstance()
            storageReference = FirebaseStorage.getInstance().reference


            // get spotAnnotation
            spotAnnotation = intent.getParcelableExtra("spotAnnotation")!!

            // Get Spotchat
            spotChat = intent.getParcelableExtra("spotChat")!!

            charity = intent.getParcelableExtra("charity")!!

            // Get Subscription
            spotChatSubscription = intent.getParcelableExtra<SpotChatSubscription?>("spotChatSubscription")

            linearLayoutManager = LinearLayoutManager(this)
            val messageList = findViewById<RecyclerView>(R.id.charityhub_messagelist)
            messageList.layoutManager = linearLayoutManager

            // Tapping a message goes to SpotMessageClickCallback with the storage root and the
            // current user; holding a message opens the report or remove popup.
            adapter = SpotmessagesList(spotMessages)
            adapter.setOnItemClick(SpotMessageClickCallback(this, storageRef, user))
            adapter.setOnItemHold {message -> showReportMessagePopup(message) }

            this.actionBar?.hide()

            messageList.adapter = adapter


            // The device ID is stored in shared preferences; listenForBans logs it and
            // checkUserStatus sends the user's deviceID in its ban check.
            val android_id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            WeNanoApp.sPrefs.deviceID = android_id



            // While the keyboard is shown the bottom button and info label are hidden to leave
            // room for typing, and the list jumps to the newest message each time.
            addKeyboardToggleListener(this) { isShown ->
                linearLayoutManager.scrollToPosition(spotMessages.size - 1)
                findViewById<View>(R.id.charityhub_bottom_btn).visibility = if (isShown) View.GONE else View.VISIBLE
                findViewById<TextView>(R.id.charityhub_infolabel).visibility = if (isShown) View.GONE else View.VISIBLE
            }

            // The spot's host is registered as a moderator every time this screen is created, so
            // checkModerator's backend lookup finds them even before getModerators adds the host.
            if (user.accountID == spotAnnotation.spot.hostAccount) {fb.addModerator(spotAnnotation.spot, user.person)}

            // addStyle reads charity and spotChatSubscription, so it must run after the intent
            // extras above have been read; handleListeners then binds every click and touch
            // handler.
            addStyle()
            handleListeners()
        }
    }

    /**
     * Removes all six registrations and nulls them so no callback reaches this activity after it
     * is gone, then clears the app-wide record of the open spot chat.
     */
    override fun onDestroy() {
        super.onDestroy()
        spotMessageListener?.remove()
        spotMessageListener = null

        spotListener?.remove()
        spotListener = null

        bansListener?.remove()
        bansListener = null

        mediaListener?.remove()
        mediaListener = null

        charityListener?.remove()
        charityListener = null

        memberListener?.remove()
        memberListener = null

        WeNanoApp.currentSpotChat = null
    }

    /**
     * The isInitialized guard skips work when onCreate found no signed-in user. When returning
     * from the background, onRestart, onStart and onResume all run in turn, and each calls
     * updateStyle.
     */
    override fun onStart() {
        super.onStart()
        if (!::spotAnnotation.isInitialized) return
        updateStyle()
        // While this screen is visible the app-wide currentSpotChat holds this spot's account;
        // onPause, onStop and onDestroy set it back to null.
        WeNanoApp.currentSpotChat = spotAnnotation.spot.spotAccount
    }

    override fun onRestart() {
        super.onRestart()
        if (!::spotAnnotation.isInitialized) return
        updateStyle()
        WeNanoApp.currentSpotChat = spotAnnotation.spot.spotAccount

    }

    override fun onResume() {
        super.onResume()
        if (!::spotAnnotation.isInitialized) return
        updateStyle()
        WeNanoApp.currentSpotChat = spotAnnotation.spot.spotAccount
    }

    /**
     * Hides the background video and paints it with the opaque background colour; the prepared
     * listener set in handleListeners turns it transparent again when a new video is ready.
     */
    override fun onPause() {
        super.onPause()

        val videoView = findViewById<VideoView>(R.id.charityhub_background_video)
        videoView.visibility = View.INVISIBLE

        // A video or movie item is dropped from lastMedia so the next gallery entry picks content
        // again instead of showing a stopped video's label.
        if (lastMedia?.mediaType == "video") {
            lastMedia = null
        } else if (lastMedia?.mediaType == "movie") {
            lastMedia = null
        }

        videoView.background = getDrawable(R.color.LT_primaryBackground)

        WeNanoApp.currentSpotChat = null
    }

    /**
     * Does the same video reset as onPause and also removes every listener, so the updateStyle
     * call in onStart re-registers them all when the screen comes back.
     */
    override fun onStop() {
        super.onStop()

        val videoView = findViewById<VideoView>(R.id.charityhub_background_video)
        videoView.visibility = View.INVISIBLE

        if (lastMedia?.mediaType == "video") {
            lastMedia = null
        } else if (lastMedia?.mediaType == "movie") {
            lastMedia = null
        }

        videoView.background = getDrawable(R.color.LT_primaryBackground)

        spotMessageListener?.remove()
        spotMessageListener = null

        spotListener?.remove()
        spotListener = null

        bansListener?.remove()
        bansListener = null

        mediaListener?.remove()
        mediaListener = null

        charityListener?.remove()
        charityListener = null

        memberListener?.remove()
        memberListener = null

        WeNanoApp.currentSpotChat = null
    }

    /**
     * One-time setup from onCreate: configures the message field, sets the header and subscribe
     * button from the current subscription, hides the input and loads the background image.
     */
    private fun addStyle() {

        val messageET = findViewById<EditText>(R.id.charityhub_message_et)
        // With IME_ACTION_SEND the keyboard's action key fires the editor listener in
        // handleListeners, which calls sendBasicMessage.
        messageET.imeOptions = EditorInfo.IME_ACTION_SEND

        findViewById<EditText>(R.id.charityhub_message_et).setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)

        setRightNavBar()

        findViewById<TextView>(R.id.charityhub_header).text = charity.title
        // The input starts hidden; checkChatAvailability shows it later only when the spot's chat
        // mode allows chatting.
        hideTextInput(true)
        findViewById<TextView>(R.id.charityhub_infolabel).visibility = View.VISIBLE

        if (spotChatSubscription != null) {
            findViewById<TextView>(R.id.charityhub_bottom_subscribetext).text = "unsubscribe from charity"
            // The drawable is looked up by name; getIdentifier returns 0 when no drawable of that
            // name exists.
            val imageId = c.resources.getIdentifier("unsubscribe_hub_btn", "drawable", c.packageName)
            findViewById<ImageView>(R.id.charityhub_bottom_subscribe_btn).setImageResource(imageId)
        } else {
            findViewById<TextView>(R.id.charityhub_bottom_subscribetext).text = "subscribe to charity"
        }

        setBackground()
    }

    /**
     * Re-entered on every start, restart and resume and when leaving gallery mode. It re-registers
     * the spot, charity, ban and member listeners, rechecks moderator status, reloads reported
     * messages and the media list, and opens the chat only once the ban check passes.
     */
    fun updateStyle() {

        listenToSpot()
        listenToCharity()
        listenForBans()
        listenForMembers()
        checkModerator()

        fb.getReportedMessages(spotAnnotation.spot) { reportedMessages ->
            Log.d("ReportedMessage:", "reportedMessages")
            this.reportedMessages = reportedMessages
            val messageList = findViewById<RecyclerView>(R.id.charityhub_messagelist)
            messageList.adapter?.notifyDataSetChanged()
        }

        // checkUserStatus calls back true only for a user who is not banned, and never calls back
        // without a signed-in user, so banned or signed-out users never reach
        // checkChatAvailability.
        checkUserStatus { checked ->
            val peopleInitialChecked = checked
            if (peopleInitialChecked) {
                checkChatAvailability()
            }
        }

        fb.listenToSpotMedia(spotAnnotation.spot) { listener, content ->
            Log.d("MEDIASCOUNT!", content.size.toString())
            // The helper passes its registration with every update. If it differs from the stored
            // one, the stored one is removed first, so only one media registration stays live.
            if (mediaListener !== listener) mediaListener?.remove()
            mediaListener = listener
            // Merges by ID: old entries whose ID appears in the new batch are dropped and the
            // batch is appended. Example: medias [A, B] and content [B2, C] with B2 sharing B's ID
            // give [A, B2, C].
            medias = ArrayList(medias.filter { m -> content.none { it.ID == m.ID } } + content)
            // Without a fixed spot image the background follows the gallery, so each media update
            // shows a fresh random item.
            if (medias.size > 0 && spotAnnotation.spot.spotImage == "") {
                getRandomContent()
            }
        }

    }

    /**
     * A non-empty spotImage is shown as a still background in place of the video; its download URL
     * is resolved asynchronously and Picasso loads it into the image view when it arrives.
     */
    fun setBackground() {
        val storage = Firebase.storage
        val storageRef = storage.reference

        val context: Context = WeNanoApp.getInstance().applicationContext

        if (spotAnnotation.spot.spotImage != "") {
            findViewById<ImageView>(R.id.charityhub_background_image).visibility = View.VISIBLE
            val videoView = findViewById<VideoView>(R.id.charityhub_background_video)
            videoView.visibility = View.GONE

            val avatarRef = storageRef.child(spotAnnotation.spot.spotImage)
            avatarRef.downloadUrl.addOnSuccessListener {Uri ->

                Picasso.get().load(Uri).into(findViewById<ImageView>(R.id.charityhub_background_image));
            }
        } else {
            // No spot image: the image view is cleared to transparent, leaving the background to
            // the gallery media picked by getRandomContent.
            findViewById<ImageView>(R.id.charityhub_background_image).setImageResource(android.R.color.transparent)
        }
    }

    /**
     * Shows a random gallery item as the background. Images load through their storage download
     * URL, any other media type goes to configureVideoView, and the item's description fills the
     * gallery label.
     */
    fun getRandomContent() {
        val storage = Firebase.storage
        val storageRef = storage.reference

        val context: Context = WeNanoApp.getInstance().applicationContext

        if (medias.size == 0) {
            return
        }

        // Re-rolls until the index differs from the one shown last, so back-to-back picks differ.
        // Example: with 3 items and index 1 shown, only 0 or 2 is kept; with 1 item the loop is
        // skipped and the same item repeats.
        var index = medias.indices.random()
        while (index == currentMediaIndex && medias.size > 1) {
            index = medias.indices.random()
        }
        currentMediaIndex = index

        val content = medias[index]

        val videoView = findViewById<VideoView>(R.id.charityhub_background_video)
        // The playing video is paused before switching, whether the new item is an image or
        // another video.
        videoView.pause()

        if (content.mediaType == "image") {

            findViewById<ImageView>(R.id.charityhub_background_image).visibility = View.VISIBLE
            findViewById<VideoView>(R.id.charityhub_background_video).visibility = View.GONE

            val avatarRef = storageRef.child(content.url)
            avatarRef.downloadUrl.addOnSuccessListener {Uri ->

                Picasso.get().load(Uri).into(findViewById<ImageView>(R.id.charityhub_background_image));
            }
            findViewById<TextView>(R.id.charityhub_contentlabel).text = content.description.toString()
        } else {

            findViewById<ImageView>(R.id.charityhub_background_image).visibility = View.GONE
            findViewById<VideoView>(R.id.charityhub_background_video).visibility = View.VISIBLE

            configureVideoView(content)
            findViewById<TextView>(R.id.charityhub_contentlabel).text = content.description.toString()
        }

        lastMedia = content
    }

    /**
     * Steps through the gallery in order with wraparound: next moves forward, previous moves back.
     * It needs at least two items and a starting index set by getRandomContent.
     */
    fun getContent(next : Boolean) {
        val storage = Firebase.storage
        val storageRef = storage.reference

        val context: Context = WeNanoApp.getInstance().applicationContext

        if (medias.size < 2) {
            return
        }

        var content : SpotMedia
        if (currentMediaIndex != null) {
            // Previous from the first item wraps to the last. Example: with 4 items, index 0
            // becomes 3; index 2 becomes 1.
            if (next == false) {
                if (currentMediaIndex == 0) {
                    content = medias[medias.size-1]
                    currentMediaIndex = medias.size - 1
                } else {
                    content = medias[currentMediaIndex!! - 1]
                    currentMediaIndex = currentMediaIndex!! - 1
                }
            } else {
                // Next from the last item wraps to the first; the >= also sends an index left past
                // the end by a shrunken list back to 0. Example: with 3 items, index 2 becomes 0.
                if (currentMediaIndex!! >= (medias.size - 1)) {
                    content = medias[0]
                    currentMediaIndex = 0
                }  else {
                    content = medias[currentMediaIndex!! + 1]
                    currentMediaIndex = currentMediaIndex!! + 1
                }
            }

            val videoView = findViewById<VideoView>(R.id.charityhub_background_video)
            videoView.pause()

            if (content.mediaType == "image") {

                findViewById<ImageView>(R.id.charityhub_background_image).visibility = View.VISIBLE
                findViewById<VideoView>(R.id.charityhub_background_video).visibility = View.GONE

                val avatarRef = storageRef.child(content.url)
                avatarRef.downloadUrl.addOnSuccessListener {Uri ->

                    Picasso.get().load(Uri).into(findViewById<ImageView>(R.id.charityhub_background_image));
                }
                findViewById<TextView>(R.id.charityhub_contentlabel).text = content.description.toString()
            } else {

                findViewById<ImageView>(R.id.charityhub_background_image).visibility = View.GONE
                findViewById<VideoView>(R.id.charityhub_background_video).visibility = View.VISIBLE

                configureVideoView(content)
                findViewById<TextView>(R.id.charityhub_contentlabel).text = content.description.toString()
            }

            lastMedia = content
        }
    }

    /**
     * Switches between chat view and gallery view: gallery hides the list, bars and stats and
     * shows the media label, and each mode rebinds the close and media buttons to lead back into
     * the other mode.
     */
    fun toggleGalleryMode(galleryMode : Boolean) {
        findViewById<RecyclerView>(R.id.charityhub_messagelist).visibility = if (galleryMode) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.charityhub_infolabel).visibility = if (galleryMode) View.GONE else View.VISIBLE
        findViewById<View>(R.id.charityhub_topbar).visibility = if (galleryMode) View.GONE else View.VISIBLE
        findViewById<View>(R.id.charityhub_bottombar).visibility = if (galleryMode) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.charityhub_donated).visibility = if (galleryMode) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.charityhub_donators).visibility = if (galleryMode) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.charityhub_short_description).visibility = if (galleryMode) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.charityhub_contentlabel).visibility = if (galleryMode) View.VISIBLE else View.GONE


        // Which of admin or info is hidden depends on isModerator, since showAdminBtn shows only
        // one of the two; previous and next then take the subscribe button's place.
        if (galleryMode) {
            hideKeyboard(findViewById<EditText>(R.id.charityhub_message_et))
            findViewById<TextView>(R.id.charityhub_header).text = charity.title + " Gallery"

            if (isModerator) {
                findViewById<TextView>(R.id.charityhub_bottom_admintext).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.charityhub_bottom_admin_btn).visibility = View.INVISIBLE
            } else {
                findViewById<TextView>(R.id.charityhub_bottom_infotext).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.charityhub_bottom_info_btn).visibility = View.INVISIBLE
            }

            findViewById<TextView>(R.id.charityhub_bottom_previoustext).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.charityhub_bottom_previous_btn).visibility = View.VISIBLE

            findViewById<TextView>(R.id.charityhub_bottom_subscribetext).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.charityhub_bottom_subscribe_btn).visibility = View.INVISIBLE

            findViewById<TextView>(R.id.charityhub_bottom_nexttext).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.charityhub_bottom_next_btn).visibility = View.VISIBLE

            findViewById<View>(R.id.charityhub_alpha_layer_topview).visibility = View.INVISIBLE
            findViewById<View>(R.id.charityhub_alpha_layer_bottomview).visibility = View.INVISIBLE

            findViewById<View>(R.id.charityhub_alpha_layer_bottomview_content).visibility = View.VISIBLE
            findViewById<View>(R.id.charityhub_alpha_layer_topview_content).visibility = View.VISIBLE

            hideTextInput(true)

            findViewById<TextView>(R.id.charityhub_bottom_mediatext).text = "leave gallery mode"
            // In gallery mode close leaves gallery instead of finishing the activity, and the
            // overlay alpha is reset to 0.9 so the chat is readable again after a pinch had
            // lightened it.
            findViewById<Button>(R.id.charityhub_close_btn).setOnClickListener { toggleGalleryMode(false) ; findViewById<View>(R.id.charityhub_alpha_layer_view).alpha = 0.9f}
            findViewById<ImageView>(R.id.charityhub_bottom_media_btn).setOnClickListener{ toggleGalleryMode(false) ; findViewById<View>(R.id.charityhub_alpha_layer_view).alpha = 0.9f}

            // Picks what the media label shows on entry: a notice when there is no media at all, a
            // random item when none is shown and the spot has no fixed image, the charity's short
            // description when the fixed image is showing, and otherwise the shown item's
            // description, hidden if blank.
            if (medias.size == 0 && lastMedia == null) {
                findViewById<TextView>(R.id.charityhub_contentlabel).text = "This charity hasn't shared any media yet"
            } else if (lastMedia == null && spotAnnotation.spot.spotImage == "") {
                getRandomContent()
            } else if (lastMedia == null) {
                findViewById<TextView>(R.id.charityhub_contentlabel).text = charity.shortDescription
            } else if (lastMedia == null) {
                return
            } else {
                val contentLabel = findViewById<TextView>(R.id.charityhub_contentlabel)
                if (lastMedia!!.description == "") {
                    contentLabel.visibility = View.INVISIBLE
                } else {
                    contentLabel.visibility = View.VISIBLE
                    contentLabel.text = lastMedia!!.description.toString()
                }
            }
        } else {

            if (isModerator) {
                findViewById<TextView>(R.id.charityhub_bottom_admintext).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.charityhub_bottom_admin_btn).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.charityhub_bottom_infotext).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.charityhub_bottom_info_btn).visibility = View.VISIBLE
            }

            findViewById<TextView>(R.id.charityhub_bottom_previoustext).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.charityhub_bottom_previous_btn).visibility = View.INVISIBLE

            findViewById<TextView>(R.id.charityhub_bottom_subscribetext).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.charityhub_bottom_subscribe_btn).visibility = View.VISIBLE

            findViewById<TextView>(R.id.charityhub_bottom_nexttext).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.charityhub_bottom_next_btn).visibility = View.INVISIBLE

            findViewById<TextView>(R.id.charityhub_header).text = charity.title.toString()

            findViewById<View>(R.id.charityhub_alpha_layer_topview).visibility = View.VISIBLE
            findViewById<View>(R.id.charityhub_alpha_layer_bottomview).visibility = View.VISIBLE

            findViewById<View>(R.id.charityhub_alpha_layer_bottomview_content).visibility = View.INVISIBLE
            findViewById<View>(R.id.charityhub_alpha_layer_topview_content).visibility = View.INVISIBLE

            findViewById<TextView>(R.id.charityhub_bottom_mediatext).text = "view gallery mode"

            // Leaving gallery rebinds media to enter gallery, but the updateStyle call below
            // reruns checkModerator, and for moderators showAdminBtn then rebinds this button to
            // shareMediaUpdate.
            findViewById<ImageView>(R.id.charityhub_bottom_media_btn).setOnClickListener{ toggleGalleryMode(true)}
            findViewById<Button>(R.id.charityhub_close_btn).setOnClickListener { finish() }


            // Leaving gallery re-registers the listeners and reruns the chat check, which shows
            // the text input again when the chat mode allows it.
            updateStyle()
            setRightNavBar()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun handleListeners() {
        findViewById<Button>(R.id.charityhub_close_btn).setOnClickListener { finish() }

        findViewById<ImageView>(R.id.charityhub_notification_btn).setOnClickListener { toggleMute() }

        findViewById<ImageView>(R.id.charityhub_sendmessage_btn).setOnClickListener{ sendBasicMessage() }

        findViewById<TextView>(R.id.charityhub_bottom_donate_btn).setOnClickListener{ openSendMoneyPopup(null) }
        findViewById<ImageView>(R.id.charityhub_bottom_stats_btn).setOnClickListener{ openDonorListPopup() }
        findViewById<ImageView>(R.id.charityhub_bottom_subscribe_btn).setOnClickListener{ toggleSubscription() }
        // On first entry into gallery a random item is loaded when nothing has been shown and the
        // spot has no fixed image.
        findViewById<ImageView>(R.id.charityhub_bottom_media_btn).setOnClickListener{ toggleGalleryMode(true);  if (lastMedia == null && spotAnnotation.spot.spotImage == "") {getRandomContent()} }
        findViewById<ImageView>(R.id.charityhub_bottom_info_btn).setOnClickListener{ goToCharityinfo() }

        findViewById<ImageView>(R.id.charityhub_bottom_previous_btn).setOnClickListener{ getContent(false) }
        findViewById<ImageView>(R.id.charityhub_bottom_next_btn).setOnClickListener{ getContent(true) }


        // Returns true for every editor action, so the field consumes them all; only the send
        // action posts a message.
        findViewById<EditText>(R.id.charityhub_message_et).setOnEditorActionListener( TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendBasicMessage()
            }
            true
        })

        findViewById<ImageView>(R.id.charityhub_bottom_admin_btn).setOnClickListener{ gotoAdminRoom() }

        findViewById<VideoView>(R.id.charityhub_background_video).setOnPreparedListener(LoopingOffPreparedListener)

        val pinchListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // This is the listener's own copy of the overlay alpha. It is re-read from the view at
            // the start of every scale event, so alpha set elsewhere (the 0.9 reset in gallery
            // mode) is seen here.
            var alpha = findViewById<View>(R.id.charityhub_alpha_layer_view).alpha

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                alpha = findViewById<View>(R.id.charityhub_alpha_layer_view).alpha

                // ScaleGestureDetector reports each factor relative to the previous event, so this
                // compares each step with 1. A shrinking step (pinch in) darkens the
                // overlay by 0.02 and a growing step lightens it. Starting at 0.9, five outward
                // steps give 0.8.
                if (detector.getScaleFactor() < 1f) {
                    alpha += 0.02f
                } else {
                    alpha -= 0.02f
                }

                // Range kept here: alpha is clamped to 0..1, so long pinches stop at fully opaque
                // or fully clear.
                oldPinchScale = detector.getScaleFactor()
                if (alpha > 1)
                    alpha = 1f
                if (alpha < 0)
                    alpha = 0f

                findViewById<View>(R.id.charityhub_alpha_layer_view).alpha = alpha
                // Below 0.1 the chat list is hidden while pinching. Starting from 0.9, about forty
                // outward steps of 0.02 pass that threshold.
                if (findViewById<View>(R.id.charityhub_alpha_layer_view).alpha < 0.1f) {
                    findViewById<RecyclerView>(R.id.charityhub_messagelist).visibility = View.INVISIBLE
                } else {
                    findViewById<RecyclerView>(R.id.charityhub_messagelist).visibility = View.VISIBLE
                }

                return super.onScale(detector)
            }

            // Decides the mode when the pinch ends: a nearly clear overlay enters gallery mode,
            // otherwise the screen returns to chat mode and reloads its state.
            override fun onScaleEnd(detector: ScaleGestureDetector) {
                super.onScaleEnd(detector)
                if (findViewById<View>(R.id.charityhub_alpha_layer_view).alpha < 0.1f) {
                    findViewById<RecyclerView>(R.id.charityhub_messagelist).visibility = View.INVISIBLE
                    if (lastMedia == null && spotAnnotation.spot.spotImage == "") {getRandomContent()}
                    toggleGalleryMode(true)
                } else {
                    findViewById<RecyclerView>(R.id.charityhub_messagelist).visibility = View.VISIBLE
                    toggleGalleryMode(false)
                    updateStyle()
                }
                super.onScaleEnd(detector)
            }
        }
        val detector = ScaleGestureDetector(this, pinchListener)

        // Each touch feeds the shared scale detector, and returning false leaves the touch
        // unconsumed so scrolling and clicks on these views still work.
        findViewById<RecyclerView>(R.id.charityhub_messagelist).setOnTouchListener { _, event ->
            detector.onTouchEvent(event)
            return@setOnTouchListener false
        }

        findViewById<View>(R.id.charityhub_alpha_layer_view).setOnTouchListener { _, event ->
            detector.onTouchEvent(event)
            return@setOnTouchListener false
        }
        // A tap on the overlay toggles play and pause, but only while the video view is the
        // visible background.
        findViewById<View>(R.id.charityhub_alpha_layer_view).setOnClickListener{
            if (findViewById<VideoView>(R.id.charityhub_background_video).visibility == View.VISIBLE) {
                if (findViewById<VideoView>(R.id.charityhub_background_video).isPlaying) {
                    findViewById<VideoView>(R.id.charityhub_background_video).pause()
                } else {
                    Log.d("VIDEO", "Tapping")
                    findViewById<VideoView>(R.id.charityhub_background_video).start()
                }
            }
        }

        findViewById<ImageView>(R.id.charityhub_background_image).setOnTouchListener { _, event ->
            detector.onTouchEvent(event)
            return@setOnTouchListener false
        }

        findViewById<VideoView>(R.id.charityhub_background_video).setOnTouchListener { _, event ->
            detector.onTouchEvent(event)
            return@setOnTouchListener false
        }
        findViewById<VideoView>(R.id.charityhub_background_video).setOnClickListener{
            if (findViewById<VideoView>(R.id.charityhub_background_video).isPlaying) {
                findViewById<VideoView>(R.id.charityhub_background_video).pause()
            } else {
                Log.d("VIDEO", "Tapping")
                findViewById<VideoView>(R.id.charityhub_background_video).start()
            }
        }



        // Once a video is prepared its opaque background is replaced by a transparent drawable so
        // the frames show; onPause and onStop restore the opaque colour.
        findViewById<VideoView>(R.id.charityhub_background_video).setOnPreparedListener {
            findViewById<VideoView>(R.id.charityhub_background_video).background = getDrawable(R.color.zxing_transparent)
        }

    }



    /**
     * Hiding always works, but showing needs the message list to be visible; in gallery mode the
     * list is gone, so a request to show the input still keeps it hidden.
     */
    fun hideTextInput(hide : Boolean) {
        if (hide) {
            findViewById<EditText>(R.id.charityhub_message_et).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.charityhub_sendmessage_btn).visibility = View.INVISIBLE
            findViewById<View>(R.id.charityhub_sendmessage_background).visibility = View.INVISIBLE
        } else {
            if (findViewById<RecyclerView>(R.id.charityhub_messagelist).visibility == View.VISIBLE) {
                findViewById<EditText>(R.id.charityhub_message_et).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.charityhub_sendmessage_btn).visibility = View.VISIBLE
                findViewById<View>(R.id.charityhub_sendmessage_background).visibility = View.VISIBLE
            } else {
                findViewById<EditText>(R.id.charityhub_message_et).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.charityhub_sendmessage_btn).visibility = View.INVISIBLE
                findViewById<View>(R.id.charityhub_sendmessage_background).visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Asks the backend whether this user's device and account are banned on the spot. Banned users
     * get an alert and false; others get true. Without a signed-in user the completion is never
     * called.
     */
    fun checkUserStatus(completion: (Boolean) -> Unit) {
        val user = UserManager.user
        if(user != null) {
            val possiblePerson = spotSubscriber(user.deviceID, user.accountID, user.FCMToken, false)
            fb.isbanned(spotAnnotation.spot, possiblePerson) { isBanned ->
                if (isBanned) {
                    val alertTitle = "You can't join this spot"
                    val alertDescription = "You have been banned on this spot. In order to chat on this Spot again, you must be unbanned by the host"
                    showAlertPopup(alertTitle, alertDescription, "spotHome", "back to home")
                    completion.invoke(false)
                } else {
                    completion.invoke(true)
                }
            }
        }
    }

    fun checkChatAvailability() {
        val user = UserManager.user
        if (((user) != null)) {
            // Current time in whole seconds, compared with charity.timeEnds on the same seconds
            // scale to decide whether the charity is over.
            val time = (System.currentTimeMillis() / 1000).toDouble()

            // An ended charity still streams its messages for reading, but donating is switched
            // off and the input stays hidden; the chat mode below is not checked.
            if (time > charity.timeEnds) {
                // Ended
                findViewById<TextView>(R.id.charityhub_bottom_donate_btn).text = "ENDED"
                findViewById<TextView>(R.id.charityhub_bottom_donate_btn).isClickable = false
                findViewById<TextView>(R.id.charityhub_bottom_donatetext).text = "charity has ended!"

                findViewById<TextView>(R.id.charityhub_infolabel).text = "This charity has ended, thanks to all who donated!"

                // The null check keeps a second message stream from opening when this runs again
                // on each updateStyle.
                if (spotMessageListener == null) {listenToSpotMessages()}
                hideTextInput(true)
                return
            }

            // Teleport, Open and Local all open the stream and show the input; Closed opens the
            // stream read-only; any other mode opens no stream and keeps the input hidden.
            if (spotAnnotation.spot.chatLocalization == "Teleport") {
                if (spotMessageListener == null) {listenToSpotMessages()}
                findViewById<TextView>(R.id.charityhub_infolabel).text = "This charity allows everyone to chat"
                hideTextInput(false)
            }  else if (spotAnnotation.spot.chatLocalization == "Open") {
                if (spotMessageListener == null) {listenToSpotMessages()}
                findViewById<TextView>(R.id.charityhub_infolabel).text = "This charity allows everyone to chat"
                hideTextInput(false)
            } else if (spotAnnotation.spot.chatLocalization == "Local") {

                if (spotMessageListener == null) {listenToSpotMessages()}
                findViewById<TextView>(R.id.charityhub_infolabel).text = "This charity allows everyone to chat"
                hideTextInput(false)

            } else if (spotAnnotation.spot.chatLocalization == "Closed") {

                hideTextInput(true)
                findViewById<TextView>(R.id.charityhub_infolabel).text = "This charity is not open for chat right now, but the hosts will posts updates and you can still donate"
                if (spotMessageListener == null) {listenToSpotMessages()}

            } else{
                findViewById<TextView>(R.id.charityhub_infolabel).text = "No Spotchat available"
                hideTextInput(true)
            }
        }
    }

    /**
     * The host is a moderator at once; anyone else waits for the async lookup, which also sets the
     * admin or info button. The full moderator list is then fetched for the popups.
     */
    fun checkModerator() {

        val user = UserManager.user
        if (((user) != null)) {
            isModerator = false

            if (spotAnnotation.spot.hostAccount == user.accountID) {
                showAdminBtn(true)
                isModerator = true
            } else {
                fb.isModerator(spotAnnotation.spot, user.person) { isModeratorCallback ->
                    if (isModeratorCallback == true) {
                        showAdminBtn(true)
                        isModerator = true
                    } else {
                        showAdminBtn(false)
                        isModerator = false
                    }
                }
            }


            fb.getModerators(spotAnnotation.spot, null) { moderators ->
                this.moderators = moderators
                // The host is added if absent so the popup rules treat the host as a moderator
                // even when the backend list leaves them out.
                if (!this.moderators.contains(spotAnnotation.spot.hostAccount))
                { this.moderators.add(spotAnnotation.spot.hostAccount)}
            }
        }
    }

    /**
     * Moderators see the admin button and a media button that opens shareMediaUpdate; others see
     * the info button and a media button that opens the gallery.
     */
    fun showAdminBtn(show : Boolean) {
        if (show) {
            findViewById<TextView>(R.id.charityhub_bottom_admintext).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.charityhub_bottom_admin_btn).visibility = View.VISIBLE
            findViewById<TextView>(R.id.charityhub_bottom_infotext).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.charityhub_bottom_info_btn).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.charityhub_bottom_mediatext).text = "post media update"
            findViewById<ImageView>(R.id.charityhub_bottom_media_btn).setOnClickListener{ shareMediaUpdate() }
        } else {
            findViewById<TextView>(R.id.charityhub_bottom_admintext).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.charityhub_bottom_admin_btn).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.charityhub_bottom_infotext).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.charityhub_bottom_info_btn).visibility = View.VISIBLE
            findViewById<TextView>(R.id.charityhub_bottom_mediatext).text = "view media"
            findViewById<ImageView>(R.id.charityhub_bottom_media_btn).setOnClickListener{ toggleGalleryMode(true) }
        }
    }

    fun gotoAdminRoom() {
        // Hands the moderator room the same spot annotation, chat and subscription this screen was
        // opened with.
        val intent = Intent(this, SpothubModroomActivity::class.java)
        intent.putExtra("spotAnnotation", spotAnnotation)
        intent.putExtra("spotChat", spotChat)
        intent.putExtra("spotChatSubscription", spotChatSubscription)
        startActivity(intent)
    }

    fun shareMediaUpdate() {
        val intent = Intent(this, ShareContentActivity::class.java)
        intent.putExtra("spot", spotAnnotation.spot)
        intent.putExtra("charity", charity)
        // The media is stored at the device's current location, as in the spot hub.
        WeNanoApp.currentLocationObject?.let {
            intent.putExtra("latitude", it.latitude)
            intent.putExtra("longitude", it.longitude)
        }
        startActivity(intent)
    }

    /**
     * Posts the typed text as a chat message to the spot's account, with this user as both real
     * and displayed sender and a fractional seconds timestamp, then clears the field.
     */
    fun sendBasicMessage() {
        val user = UserManager.user
        if (((user) != null)) {
            val rawMessage = findViewById<EditText>(R.id.charityhub_message_et).text.toString()
            if (rawMessage != "" && rawMessage.count() > 0) {
                val messageID = UUID.randomUUID().toString()
                val receiver = spotAnnotation.spot.spotAccount
                val realSender = user.accountID
                val displaySender = user.accountID
                val senderNickname = user.person.nickName

                val time = System.currentTimeMillis() / 1000.0

                val message1 = SpotMessage(messageID,receiver,realSender,false, true,false, rawMessage,
                    false,false,"","",
                    false,"",false,false,displaySender,senderNickname, 0.0,"","","",time, false, false, false,"", "","","")
                // The message is written through two helper calls, the second also given the spot
                // title.
                fb.addSpotMessage(message1)
                fb.addSpotMessageAll(message1, spotAnnotation.spot.title)

                // Sending while not subscribed subscribes the user, so they follow the chat they
                // wrote in.
                if (spotChatSubscription == null) {toggleSubscription()}

                findViewById<EditText>(R.id.charityhub_message_et).setText("")
            }
        }
    }

    private fun goToCharityinfo() {
        val intent = Intent(this, CharityInfoActivity::class.java)
        intent.putExtra("spot", spotAnnotation.spot)
        intent.putExtra("charity", charity)
        startActivity(intent)
    }

    /**
     * Flips the subscription. The button text, icon and spotAnnotation.subscribes change at once,
     * before the backend call, and unsubscribing also clears the local subscription right away.
     */
    fun toggleSubscription() {
        if (spotChatSubscription != null) {
            Log.d("Sub is not null,", "Not null")
            spotAnnotation.subscribes = false
            findViewById<TextView>(R.id.charityhub_bottom_subscribetext).text = "subscribe to charity"
            val imageId = c.resources.getIdentifier("subscribe_hub_btn", "drawable", c.packageName)
            Log.d("IMAGEID", imageId.toString())
            findViewById<ImageView>(R.id.charityhub_bottom_subscribe_btn).setImageResource(imageId)
            spotChatSubscription = null
            // update button with isSubscribed = false
            fb.unsubscribeToSpothub(spotAnnotation.spot.spotAccount) {
                setRightNavBar()
            }
        } else {
            Log.d("Sub is null,", "null")
            spotAnnotation.subscribes = true
            findViewById<TextView>(R.id.charityhub_bottom_subscribetext).text = "unsubscribe from charity"
            val imageId = c.resources.getIdentifier("unsubscribe_hub_btn", "drawable", c.packageName)
            findViewById<ImageView>(R.id.charityhub_bottom_subscribe_btn).setImageResource(imageId)
            // Subscribe and update button

            fb.subscribeToSpothub(spotAnnotation.spot.spotAccount, SubscriptionLookupHandler(this))
        }
    }

    /**
     * The ban listener gets this activity and the current user, so its callback can act on this
     * screen.
     */
    private fun listenForBans() {
        val user = UserManager.user
        if (((user) != null)) {
            Log.d("DEVICEID", WeNanoApp.sPrefs.deviceID)
            fb.listenForBans(spotAnnotation.spot, BansListener(this, user))
        }
    }

    private fun listenForMembers() {
        val user = UserManager.user
        if (((user) != null)) {
            fb.listenForMembers(spotAnnotation.spot, MembersListener(this, user))
        }
    }

    /**
     * Called only from checkChatAvailability, which checks that no stream is already open before
     * calling.
     */
    fun listenToSpotMessages() {
        val user = UserManager.user
        if (((user) != null)) {
            val storage = Firebase.storage
            val storageRef = storage.reference

            fb.listenToSpotMessages(spotAnnotation.spot, SpotMessagesListenCallback(this, user, storageRef))
        }
    }

    private fun listenToSpot() {
        fb.listenToSpot(spotAnnotation.spot.spotAccount, SpotListenCallback(this))
    }

    private fun listenToCharity() {
        fb.listenToCharity(spotAnnotation.spot.charityID, CharityUpdateListener(this))
    }


    /**
     * Writes the negated mute flag to the backend, flips the local copy to match and refreshes the
     * icon. Example: muted false writes true and shows mute_btn.
     */
    fun toggleMute() {
        fb.updateMuteSpotChat(spotAnnotation.spot, !spotChat.muted)
        spotChat.muted = !spotChat.muted
        setRightNavBar()
    }

    /**
     * Three icon states: subscribed and muted shows mute_btn, subscribed and unmuted shows
     * unmute_btn, and not subscribed shows active_spot whatever the mute flag.
     */
    fun setRightNavBar() {
        findViewById<ImageView>(R.id.charityhub_notification_btn).visibility = View.VISIBLE

        if (spotChatSubscription != null) {
            if (spotChat.muted) {
                val imageString = "mute_btn"
                val imageId = c.resources.getIdentifier(imageString, "drawable", c.packageName)
                findViewById<ImageView>(R.id.charityhub_notification_btn).setImageResource(imageId)
            } else {
                val imageString = "unmute_btn"
                val imageId = c.resources.getIdentifier(imageString, "drawable", c.packageName)
                findViewById<ImageView>(R.id.charityhub_notification_btn).setImageResource(imageId)
            }
        } else {
            val imageString = "active_spot"
            val imageId = c.resources.getIdentifier(imageString, "drawable", c.packageName)
            findViewById<ImageView>(R.id.charityhub_notification_btn).setImageResource(imageId)
        }
    }

    /**
     * Files the report with a false flag, marks the message reported locally and redraws, then
     * posts a text naming the reporter, the message and the reason to the moderator chat.
     */
    fun reportPost(spotMessage: SpotMessage, report : String) {
        val user = UserManager.user
        if (user != null) {
            fb.addMessageReport(spotMessage, report, false)
            reportedMessages.add(spotMessage.ID)
            val messageList = findViewById<RecyclerView>(R.id.charityhub_messagelist)
            messageList.adapter?.notifyDataSetChanged()

            val messageID = UUID.randomUUID().toString()
            val receiver = spotAnnotation.spot.spotAccount
            val realSender = user.accountID
            val rawMessage = user.nickName + " reported this post:" + spotMessage.message + " with the following reason: " + report
            val displaySender = user.accountID
            val senderNickname = user.nickName

            val time = System.currentTimeMillis() / 1000.0

            // Same shape as the message in sendBasicMessage except that the third flag after time
            // is true here, and the nickname comes from user.nickName rather than
            // user.person.nickName.
            val message1 = SpotMessage(messageID,receiver,realSender,false, true,false, rawMessage,false,false,"","",false,"",
                false,false,displaySender,senderNickname, 0.0,"","","",time, false, false, true,"", "","","")

            fb.addModchatMessage(message1)
            fb.addModchatMessageAll(message1, spotAnnotation.spot.title)
        }
    }

    private fun hideKeyboard(view: View) {
        // Hides the keyboard for the window holding the given view; used when entering gallery
        // mode.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Needs a signed-in user and a stored seed; without a seed nothing happens. Amounts below 0.01
     * are rejected with a message, e.g. 0.005 is refused and 0.01 accepted. Larger amounts go
     * through authentication before DonationAuthHandler acts.
     */
    fun sendDonation(amountNano : Double, message : String) {
        val user = UserManager.user
        if (((user) != null)) {
            val seed = WeNanoApp.sPrefs.seed
            if (seed != null) {
                if (amountNano < 0.01) {
                    findViewById<TextView>(R.id.charityhub_infolabel).text = "Amount too low, minimum 0.01 Nano"
                } else {
                    // Control passes to DonationAuthHandler once authentication finishes, carrying
                    // the amount, seed and message; nothing is sent from this method itself.
                    authenticationHelper.beginAuthentication(DonationAuthHandler(this, user, amountNano, seed, message))
                }
            }
        }
    }

    /**
     * Same rules as sendDonation, but the amount goes to the given person through
     * PersonAuthHandler.
     */
    fun sendToPerson(amountNano: Double, message: String, person : Person) {
        val user = UserManager.user
        if (((user) != null)) {
            val seed = WeNanoApp.sPrefs.seed
            if (seed != null) {
                if (amountNano < 0.01) {
                    findViewById<TextView>(R.id.charityhub_infolabel).text = "Amount too low, minimum 0.01 Nano"
                } else {
                    // Same flow as sendDonation, but PersonAuthHandler also receives the
                    // recipient.
                    authenticationHelper.beginAuthentication(PersonAuthHandler(this, amountNano, user, person, seed, message))
                }
            }
        }
    }

    /**
     * One popup serves both cases: a null person donates to the charity, a non-null person is paid
     * directly. Both lead to the same send button, which picks sendDonation or sendToPerson.
     */
    fun openSendMoneyPopup(person: Person?) {
        val viewGroup = window.decorView.rootView as ViewGroup
        // Dims the whole window through its overlay; the dismiss listener below clears it, so
        // every exit path must go through dismiss.
        applyDim(viewGroup, 0.5f)

        val custompopupview = layoutInflater.inflate(R.layout.popup_send_money, null)
        val popupWindow = PopupWindow(custompopupview)
        val displaymetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displaymetrics)

        val height = displaymetrics.heightPixels
        val width = displaymetrics.widthPixels

        popupWindow.width = (width * 0.85).toInt()

        popupWindow.setOnDismissListener { clearDim(viewGroup) }

        if (person == null) {
            val headerText = "Donate to " + charity.title
            custompopupview.findViewById<TextView>(R.id.popup_sendmoney_header).text = headerText

            custompopupview.findViewById<ImageView>(R.id.popup_sendmoney_image).setImageResource(R.drawable.charity_mapicon)

            val amountText = "Donate"
            custompopupview.findViewById<Button>(R.id.popup_sendmoney_send).text = amountText
        }

        if (person != null) {
            val headerText = "Send to " + person.nickName
            custompopupview.findViewById<TextView>(R.id.popup_sendmoney_header).text = headerText

            val storage = Firebase.storage
            val storageRef = storage.reference

            val context: Context = WeNanoApp.getInstance().applicationContext


            // Avatar rule shared with the other user popups: a chosen avatar or no small photo
            // shows the drawable named by the lowercased avatarKey, or the alien drawable when the
            // key is empty; otherwise the big photo is downloaded.
            if (person.useAvatar == true || person.imageSmall == "") { // Show minimized avatar
                val avatarStringInput = person.avatarKey
                // The !! means a null avatarKey throws here when this branch is taken.
                val avatarString = avatarStringInput!!.toLowerCase()
                val imageId = if (avatarString != "") {
                    context.resources.getIdentifier(avatarString, "drawable", context.packageName)

                } else {
                    R.drawable.alien
                }
                custompopupview.findViewById<ImageView>(R.id.popup_sendmoney_image).setImageResource(imageId)
            } else {
                // Real person!
                val avatarRef = storageRef.child(person.imageBig)
                avatarRef.downloadUrl.addOnSuccessListener {Uri ->
                    Picasso.get().load(Uri).into(custompopupview.findViewById<ImageView>(R.id.popup_sendmoney_image))
                }
            }
        }

        val amountET = custompopupview.findViewById<EditText>(R.id.popup_sendmoney_amount_et)
        // The logo behind the amount field is coloured while the field has focus and grey
        // otherwise.
        custompopupview.findViewById<EditText>(R.id.popup_sendmoney_amount_et).onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                custompopupview.findViewById<ImageView>(R.id.popup_sendmoney_nanologo_bg).setImageResource(R.drawable.nano_logo_background)
            } else {
                custompopupview.findViewById<ImageView>(R.id.popup_sendmoney_nanologo_bg).setImageResource(R.drawable.nano_logo_background_gray)
            }
        }
        custompopupview.findViewById<EditText>(R.id.popup_sendmoney_amount_et).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Live preview rounded to two decimals. Example: typing 1.237 shows 1.24; empty or
                // non-numeric text shows 0.00.
                if (amountET.text == null || amountET.text.toString() == "") {
                    custompopupview.findViewById<TextView>(R.id.popup_sendmoney_nanoamount).text = "0.00"
                } else {
                    val remark = amountET.text.toString()
                    if (remark.isDouble()) {
                        val doubleAmount = remark.toDouble()
                        custompopupview.findViewById<TextView>(R.id.popup_sendmoney_nanoamount).text = doubleAmount.round(2).toString()
                    } else {
                        custompopupview.findViewById<TextView>(R.id.popup_sendmoney_nanoamount).text = "0.00"
                    }
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        custompopupview.findViewById<Button>(R.id.popup_sendmoney_send).setOnClickListener{
            val remark = custompopupview.findViewById<EditText>(R.id.popup_sendmoney_amount_et).text.toString()
            // Disabled on the first tap so a second tap cannot start a second send; it is enabled
            // again only when the text is not a number.
            custompopupview.findViewById<Button>(R.id.popup_sendmoney_send).isEnabled = false

            if (remark != null && remark.isDouble()) {
                // Rounded to the four decimals that the send keeps, so the records match it.
                val amount = remark.toDouble().round(4)
                // The popup closes before the amount is checked, so an amount below 0.01 is
                // reported on the hub's info label. Example: 0.005 is refused there.
                if (person == null) {
                    sendDonation(amount, "")
                } else {
                    sendToPerson(amount, "", person)
                }

                popupWindow.dismiss()
            } else {
                custompopupview.findViewById<Button>(R.id.popup_sendmoney_send).isEnabled = true
            }
        }

        custompopupview.findViewById<Button>(R.id.popup_sendmoney_close_btn).setOnClickListener{ popupWindow.dismiss() }


        // Outside touches and focus let the popup close on a tap outside it; the transparent
        // background lets the layout's own shape show.
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Elevation needs API 21 and the slide transitions are set only from API 23; older devices
        // show the popup plainly.
        if (Build.VERSION.SDK_INT >= 21) {
            popupWindow.elevation = 10.0f
        }
        if (Build.VERSION.SDK_INT >= 23) {
            val enterTransition = Slide()
            enterTransition.slideEdge = Gravity.TOP
            val exitTransition = Slide()
            exitTransition.slideEdge = Gravity.RIGHT
            popupWindow.enterTransition = enterTransition
            popupWindow.exitTransition = exitTransition
        }
        TransitionManager.beginDelayedTransition(findViewById(R.id.activity_charityhub))
        popupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
        // Placed at the top of the screen, 200 pixels down, with the width at 85% of the screen.
        // Example: a 1080-pixel-wide display gives a 918-pixel popup.
        popupWindow.showAtLocation(findViewById<View>(R.id.activity_charityhub), Gravity.TOP, 0, 200)
    }

    fun openSelectedUserPopup(person: Person) {
        val user = UserManager.user
        if (((user) != null)) {
            val viewGroup = window.decorView.rootView as ViewGroup
            applyDim(viewGroup, 0.5f)

            val custompopupview = layoutInflater.inflate(R.layout.popup_selecteduser_spothub, null)
            val popupWindow = PopupWindow(custompopupview)
            val displaymetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displaymetrics)

            val height = displaymetrics.heightPixels
            val width = displaymetrics.widthPixels

            popupWindow.width = (width * 0.85).toInt()

            popupWindow.setOnDismissListener { clearDim(viewGroup) }

            // && binds tighter than ||: the host can always administer, and a moderator only
            // someone who is not a moderator. Example: the host viewing a moderator sees the
            // button; one moderator viewing another does not.
            if (user.accountID == spotAnnotation.spot.hostAccount ||  moderators.contains(user.accountID) && moderators.contains(person.account) == false) {
                custompopupview.findViewById<Button>(R.id.popup_selecteduser_administrate_btn).visibility = View.VISIBLE
                // The handle-request button is hidden in both branches.
                custompopupview.findViewById<Button>(R.id.popup_selecteduser_handlerequest_btn).visibility = View.INVISIBLE
            } else {
                custompopupview.findViewById<Button>(R.id.popup_selecteduser_administrate_btn).visibility = View.INVISIBLE
                custompopupview.findViewById<Button>(R.id.popup_selecteduser_handlerequest_btn).visibility = View.INVISIBLE
            }


            custompopupview.findViewById<TextView>(R.id.popup_selecteduser_header).text = person.nickName

            val storage = Firebase.storage
            val storageRef = storage.reference

            val context: Context = WeNanoApp.getInstance().applicationContext



            if (person.useAvatar == true || person.imageSmall == "") { // Show minimized avatar
                val avatarStringInput = person.avatarKey
                val avatarString = avatarStringInput!!.toLowerCase()
                val imageId = if (avatarString != "") {
                    context.resources.getIdentifier(avatarString, "drawable", context.packageName)

                } else {
                    R.drawable.alien
                }
                custompopupview.findViewById<ImageView>(R.id.popup_selecteduser_userimage).setImageResource(imageId)
            } else {
                // Real person!
                val avatarRef = storageRef.child(person.imageBig)
                avatarRef.downloadUrl.addOnSuccessListener {Uri ->
                    Picasso.get().load(Uri).into(custompopupview.findViewById<ImageView>(R.id.popup_selecteduser_userimage))
                }
            }


            custompopupview.findViewById<Button>(R.id.popup_selecteduser_sendnano_btn).setOnClickListener{
                popupWindow.dismiss()
                openSendMoneyPopup(person)
            }
            // Private chat opens only when a seed is stored; otherwise the tap does nothing.
            custompopupview.findViewById<Button>(R.id.popup_selecteduser_privatechat_btn).setOnClickListener{
                val seed = WeNanoApp.sPrefs.seed
                if (seed != null) {
                    SelectedUserChatClickListener(this, popupWindow, person).onClick(it)
                }
            }
            // Opening the profile leaves this popup and its dim in place until the user returns
            // and dismisses it.
            custompopupview.findViewById<Button>(R.id.popup_selecteduser_profile_btn).setOnClickListener{
                val intent = Intent(this, ContactActivity::class.java)
                intent.putExtra("person", person)
                startActivity(intent)
            }
            custompopupview.findViewById<Button>(R.id.popup_selecteduser_administrate_btn).setOnClickListener{
                popupWindow.dismiss()
                openAdminPopup(person)
            }

            custompopupview.findViewById<Button>(R.id.popup_selecteduser_close_btn).setOnClickListener{popupWindow.dismiss()}


            popupWindow.isOutsideTouchable = true
            popupWindow.isFocusable = true
            popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            if (Build.VERSION.SDK_INT >= 21) {
                popupWindow.elevation = 10.0f
            }
            if (Build.VERSION.SDK_INT >= 23) {
                val enterTransition = Slide()
                enterTransition.slideEdge = Gravity.TOP
                val exitTransition = Slide()
                exitTransition.slideEdge = Gravity.RIGHT
                popupWindow.enterTransition = enterTransition
                popupWindow.exitTransition = exitTransition
            }
            TransitionManager.beginDelayedTransition(findViewById(R.id.activity_charityhub))
            popupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
            popupWindow.showAtLocation(findViewById<View>(R.id.activity_charityhub), Gravity.CENTER, 0, 0)
        }
    }

    /**
     * The popup opens at once while the donor fetch runs; the list adapter is attached only when
     * donors arrive, and an empty result changes the title instead.
     */
    fun openDonorListPopup() {
        val user = UserManager.user
        if (((user) != null)) {
            val viewGroup = window.decorView.rootView as ViewGroup
            val donorList = ArrayList<Donor>()
            applyDim(viewGroup, 0.5f)

            val custompopupview = layoutInflater.inflate(R.layout.popup_top_donors, null)

            val linearLayoutManager = LinearLayoutManager(custompopupview.context)
            custompopupview.findViewById<RecyclerView>(R.id.popup_top_donors_recycleview).layoutManager = linearLayoutManager
            val adapter = DonorList(donorList)

            val popupWindow = PopupWindow(custompopupview)
            val displaymetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displaymetrics)

            val height = displaymetrics.heightPixels
            val width = displaymetrics.widthPixels

            popupWindow.width = (width * 0.85).toInt()

            fb.getDonors(spotAnnotation.spot.charityID) { donors ->
                if (donors.count() == 0) {
                    custompopupview.findViewById<TextView>(R.id.popup_top_donors_title).text = "This charity has no donors yet, but that could change soon!"
                } else {
                    // donorList is cleared and refilled in place because the DonorList adapter was
                    // built from this same list.
                    donorList.clear()
                    for (donor in donors) {
                        donorList.add(donor)
                        Log.d("DONORPUSH", donor.nickname)
                    }
                    custompopupview.findViewById<RecyclerView>(R.id.popup_top_donors_recycleview).adapter = adapter
                    adapter.notifyDataSetChanged()
                }
            }

            popupWindow.setOnDismissListener { clearDim(viewGroup) }

            popupWindow.isOutsideTouchable = true
            popupWindow.isFocusable = true
            popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            if (Build.VERSION.SDK_INT >= 21) {
                popupWindow.elevation = 10.0f
            }
            if (Build.VERSION.SDK_INT >= 23) {
                val enterTransition = Slide()
                enterTransition.slideEdge = Gravity.TOP
                val exitTransition = Slide()
                exitTransition.slideEdge = Gravity.RIGHT
                popupWindow.enterTransition = enterTransition
                popupWindow.exitTransition = exitTransition
            }
            TransitionManager.beginDelayedTransition(findViewById(R.id.activity_charityhub))
            popupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
            popupWindow.showAtLocation(findViewById<View>(R.id.activity_charityhub), Gravity.CENTER, 0, 0)
        }
    }

    /**
     * Admin controls for one person. Async lookups set the member, moderator and payout states,
     * and the buttons below change them; only the host sees the moderator label.
     */
    fun openAdminPopup(person: Person) {
        val user = UserManager.user
        if (((user) != null)) {
            // Local to this popup and captured by the callbacks below: the payout lookup sets it,
            // and the payout button reads and flips it.
            var isVerified = false

            val viewGroup = window.decorView.rootView as ViewGroup
            applyDim(viewGroup, 0.5f)

            val custompopupview = layoutInflater.inflate(R.layout.popup_administrate_spotuser, null)
            val popupWindow = PopupWindow(custompopupview)
            val displaymetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displaymetrics)

            val height = displaymetrics.heightPixels
            val width = displaymetrics.widthPixels

            popupWindow.width = (width * 0.85).toInt()

            popupWindow.setOnDismissListener { clearDim(viewGroup) }

            custompopupview.findViewById<TextView>(R.id.popup_adminspotuser_header).text = person.nickName

            val storage = Firebase.storage
            val storageRef = storage.reference

            val context: Context = WeNanoApp.getInstance().applicationContext


            if (person.useAvatar == true || person.imageSmall == "") { // Show minimized avatar
                val avatarStringInput = person.avatarKey
                val avatarString = avatarStringInput!!.toLowerCase()
                val imageId = if (avatarString != "") {
                    context.resources.getIdentifier(avatarString, "drawable", context.packageName)

                } else {
                    R.drawable.alien
                }
                custompopupview.findViewById<ImageView>(R.id.popup_adminspotuser_image).setImageResource(imageId)
            } else {
                // Real person!
                val avatarRef = storageRef.child(person.imageBig)
                avatarRef.downloadUrl.addOnSuccessListener {Uri ->
                    Picasso.get().load(Uri).into(custompopupview.findViewById<ImageView>(R.id.popup_adminspotuser_image))
                }
            }

            // Configure custom stuff
            if (spotAnnotation.spot.hostAccount == user.accountID) {
                custompopupview.findViewById<TextView>(R.id.popup_useradm_moderator_text).visibility = View.VISIBLE
            } else {
                custompopupview.findViewById<TextView>(R.id.popup_useradm_moderator_text).visibility = View.GONE
            }
            custompopupview.findViewById<TextView>(R.id.popup_useradm_verifyforpayout_text).visibility = View.VISIBLE


            // Membership and moderator lookups run in parallel and only set the arrow icons; each
            // toggle rereads the state when tapped.
            fb.checkIsMember(spotAnnotation.spot, person, { isMember ->
                if (isMember) {
                    custompopupview.findViewById<ImageView>(R.id.popup_useradm_member_btn).setImageResource(R.drawable.unmember_arrow)
                } else {
                    custompopupview.findViewById<ImageView>(R.id.popup_useradm_member_btn).setImageResource(R.drawable.member_arrow)
                }
            })

            fb.isModerator(spotAnnotation.spot, person, { isModerator ->
                if (isModerator) {
                    custompopupview.findViewById<ImageView>(R.id.popup_useradm_moderator_btn).setImageResource(R.drawable.unmoderator_arrow)
                } else {
                    custompopupview.findViewById<ImageView>(R.id.popup_useradm_moderator_btn).setImageResource(R.drawable.moderator_arrow)
                }
            })

            fb.getSubscriber(spotAnnotation.spot, person, BanSubscriberHandler(this, custompopupview))

            fb.checkPayoutVerification(spotAnnotation.spot, person) { verified ->
                if (verified == true) {
                    isVerified = true
                    custompopupview.findViewById<TextView>(R.id.popup_useradm_verifyforpayout_text).text = "remove payout verification"
                } else {
                    isVerified = false
                    custompopupview.findViewById<TextView>(R.id.popup_useradm_verifyforpayout_text).text = "verify for payout"
                }
            }


            custompopupview.findViewById<Button>(R.id.popup_adminspotuser_close_btn).setOnClickListener{popupWindow.dismiss()}
            // Each toggle re-reads the current state from the backend and writes its negation, so a
            // stale label cannot send the change in the wrong direction. The person then gets an
            // activity entry describing the change.
            custompopupview.findViewById<ImageView>(R.id.popup_useradm_member_btn).setOnClickListener(MembershipToggleClickListener(this, person, custompopupview, user))
            custompopupview.findViewById<ImageView>(R.id.popup_useradm_ban_btn).setOnClickListener(AdminPopupClickListener(this, person, custompopupview, user))
            custompopupview.findViewById<ImageView>(R.id.popup_useradm_moderator_btn).setOnClickListener(ModeratorToggleClickListener(this, person, custompopupview, user))

            // Closes the popup, writes the negated payout flag and sends the person an activity
            // entry about the change. Example: isVerified false writes true with a verified entry;
            // true writes false with a cancelled entry.
            custompopupview.findViewById<ImageView>(R.id.popup_useradm_verifyforpayout_btn).setOnClickListener{

                popupWindow.dismiss()
                fb.togglePayoutVerification(spotAnnotation.spot, person, !isVerified)
                val messageID = UUID.randomUUID().toString()
                if (isVerified == false) {
                    custompopupview.findViewById<TextView>(R.id.popup_useradm_verifyforpayout_text).text = "remove payout verification"

                    val activity = Activity(messageID, "", person.account, "light", user.accountID, person.account, spotAnnotation.spot.title + " Spot verification change", user.nickName + " verified you for payouts!", "", System.currentTimeMillis()/1000.0, false, false, true, user.nickName + " verified you for payouts at " + spotAnnotation.spot.title + " Spot", "", "")
                    fb.addActivityToDB(activity)
                } else {
                    custompopupview.findViewById<TextView>(R.id.popup_useradm_verifyforpayout_text).text = "verify for payouts"


                    val activity = Activity(messageID, "", person.account, "light", user.accountID, person.account, spotAnnotation.spot.title + " Spot verification change", user.nickName + " cancelled your payout verification", "", System.currentTimeMillis()/1000.0, false, false, true, user.nickName + " cancelled your payout verification at " + spotAnnotation.spot.title + " Spot", "", "")
                    fb.addActivityToDB(activity)
                }
                // Flips the local flag after the write, so it matches what was sent.
                isVerified = isVerified == false
            }


            popupWindow.isOutsideTouchable = true
            popupWindow.isFocusable = true
            popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            if (Build.VERSION.SDK_INT >= 21) {
                popupWindow.elevation = 10.0f
            }
            if (Build.VERSION.SDK_INT >= 23) {
                val enterTransition = Slide()
                enterTransition.slideEdge = Gravity.TOP
                val exitTransition = Slide()
                exitTransition.slideEdge = Gravity.RIGHT
                popupWindow.enterTransition = enterTransition
                popupWindow.exitTransition = exitTransition
            }
            TransitionManager.beginDelayedTransition(findViewById(R.id.activity_charityhub))
            popupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
            popupWindow.showAtLocation(findViewById<View>(R.id.activity_charityhub), Gravity.CENTER, 0, 0)
        }
    }

    /**
     * One popup either removes or reports a held message: the host, or a moderator acting on a
     * non-moderator's message, removes it; everyone else reports it.
     */
    fun showReportMessagePopup(spotMessage: SpotMessage) {
        val user = UserManager.user
        if (((user) != null)) {
            val viewGroup = window.decorView.rootView as ViewGroup
            applyDim(viewGroup, 0.5f)

            val custompopupview = layoutInflater.inflate(R.layout.popup_report_business, null)
            val popupWindow = PopupWindow(custompopupview)
            val displaymetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displaymetrics)

            val height = displaymetrics.heightPixels
            val width = displaymetrics.widthPixels

            popupWindow.width = (width * 0.85).toInt()

            // Same precedence as in openSelectedUserPopup, here tested against the message's
            // sender. Example: the host removes a moderator's message; one moderator can only
            // report another's.
            val moderating = (user.accountID == spotAnnotation.spot.hostAccount ||  moderators.contains(user.accountID) == true && moderators.contains(spotMessage.sender) == false)

            if (moderating) {
                custompopupview.findViewById<TextView>(R.id.reportbusiness_header).text = "Remove Message"
                custompopupview.findViewById<TextView>(R.id.reportbusiness_description).text = "If you wish to rempve the following message: " + spotMessage.message + " from " + spotMessage.senderUserName + " please explain why and remove it"
                custompopupview.findViewById<TextView>(R.id.reportbusiness_et_header).text = "Enter reason for removing this message"
                custompopupview.findViewById<Button>(R.id.reportbusiness_sendreport_btn).text = "Remove Message"
            } else {
                custompopupview.findViewById<TextView>(R.id.reportbusiness_header).text = "Report Message"
                custompopupview.findViewById<TextView>(R.id.reportbusiness_description).text = "If you wish to report the following message: " + spotMessage.message + " from " + spotMessage.senderUserName + " please explain why and submit it"
                custompopupview.findViewById<TextView>(R.id.reportbusiness_et_header).text = "Enter reason for reporting this message"
                custompopupview.findViewById<Button>(R.id.reportbusiness_sendreport_btn).text = "Report Message"
            }

            popupWindow.setOnDismissListener { clearDim(viewGroup) }

            custompopupview.findViewById<Button>(R.id.reportbusiness_sendreport_btn).setOnClickListener{
                val message = custompopupview.findViewById<EditText>(R.id.reportbusiness_et).text.toString()
                // A reason needs at least 5 characters. Example: spam is refused, spam! is
                // accepted.
                if (message.count() < 5) {
                    custompopupview.findViewById<TextView>(R.id.reportbusiness_status).text = "Minimum 5 characters"
                } else {
                    if (moderating) {
                        // Removal files the report with a true flag, marks the message deleted and
                        // saves it back, with no moderator-chat post; a plain report goes through
                        // reportPost.
                        fb.addMessageReport(spotMessage, message, true)
                        spotMessage.deleted = true
                        fb.updateSpotMessage(spotMessage)
                        popupWindow.dismiss()
                    } else {
                        reportPost(spotMessage, message)
                        popupWindow.dismiss()
                    }
                }
            }

            custompopupview.findViewById<Button>(R.id.reportbusiness_close_btn).setOnClickListener{popupWindow.dismiss()}


            popupWindow.isOutsideTouchable = true
            popupWindow.isFocusable = true
            popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            if (Build.VERSION.SDK_INT >= 21) {
                popupWindow.elevation = 10.0f
            }
            if (Build.VERSION.SDK_INT >= 23) {
                popupWindow.enterTransition = Slide(Gravity.TOP)
                popupWindow.exitTransition = Slide(Gravity.RIGHT)
            }
            androidx.transition.TransitionManager.beginDelayedTransition(findViewById(R.id.activity_charityhub))
            popupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
            popupWindow.showAtLocation(findViewById<View>(R.id.activity_charityhub), Gravity.CENTER, 0, 0)
        }
    }

    /**
     * Shows a header, message and one button that only dismisses; the tag argument is not read
     * here, and nothing shows without a signed-in user.
     */
    fun showAlertPopup(header : String, message : String, tag : String, btnTitle : String) {
        val user = UserManager.user
        if (((user) != null)) {
            val viewGroup = window.decorView.rootView as ViewGroup
            applyDim(viewGroup, 0.5f)

            val custompopupview = layoutInflater.inflate(R.layout.popup_alert, null)
            val popupWindow = PopupWindow(custompopupview)
            val displaymetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displaymetrics)

            val height = displaymetrics.heightPixels
            val width = displaymetrics.widthPixels

            popupWindow.width = (width * 0.85).toInt()

            custompopupview.findViewById<TextView>(R.id.popupalert_header).text = header
            custompopupview.findViewById<TextView>(R.id.popupalert_description).text = message
            custompopupview.findViewById<Button>(R.id.popupalert_mainbtn).text = btnTitle
            custompopupview.findViewById<Button>(R.id.popupalert_mainbtn).setOnClickListener{
                popupWindow.dismiss()
            }

            popupWindow.setOnDismissListener { clearDim(viewGroup) }

            popupWindow.isOutsideTouchable = true
            popupWindow.isFocusable = true
            popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            if (Build.VERSION.SDK_INT >= 21) {
                popupWindow.elevation = 10.0f
            }
            if (Build.VERSION.SDK_INT >= 23) {
                popupWindow.enterTransition = Slide(Gravity.TOP)
                popupWindow.exitTransition = Slide(Gravity.RIGHT)
            }
            androidx.transition.TransitionManager.beginDelayedTransition(findViewById(R.id.activity_charityhub))
            popupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
            popupWindow.showAtLocation(findViewById<View>(R.id.activity_charityhub), Gravity.CENTER, 0, 0)

        }
    }

    /**
     * Converts a dp count to pixels for the given display, dropping the fraction. Example: 10 at
     * density 2.0 gives 20.
     */
    fun Int.toDp(context: Context): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), context.resources.displayMetrics).toInt()

    /**
     * The member round and the Double.round extension below both compile to a round(double, int)
     * method on the JVM, so this one is given another JVM name to avoid the clash.
     */
    @JvmName("roundValue")
    fun round(value: Double, decimals: Int) = value.round(decimals)

    private fun String.isDouble(): Boolean = toDoubleOrNull() != null

    /**
     * Builds 10 to the power of decimals by repeated multiplication, then rounds with
     * kotlin.math.round, which sends ties to the even neighbour. Example: 0.125 at 2 decimals
     * becomes 12.5, rounds to 12 and returns 0.12.
     */
    public fun Double.round(decimals: Int): Double {
        var multiplier = 1.0
        repeat(decimals) { multiplier *= 10}
        return round(this * multiplier) / multiplier
    }

    /**
     * Encodes the bitmap as JPEG at the given quality, 0 to 100, and returns the bytes held in
     * memory.
     */
    private fun compressBitmap(bitmap: Bitmap, quality: Int): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        return stream.toByteArray()
    }

    /**
     * Resolves the item's storage path to a download URL asynchronously, then sets it on the
     * background video and starts playback.
     */
    fun configureVideoView(content : SpotMedia) {
        val storage = Firebase.storage
        val storageRef = storage.reference

        val context: Context = WeNanoApp.getInstance().applicationContext

        val videoRef = storageRef.child(content.url)
        videoRef.downloadUrl.addOnSuccessListener {Uri ->
            findViewById<VideoView>(R.id.charityhub_background_video).setVideoPath(Uri.toString())
            findViewById<VideoView>(R.id.charityhub_background_video).start()
        }
    }

    /**
     * Adds a black drawable sized to the parent's current bounds to its overlay. Example:
     * dimAmount 0.5 gives alpha 127, since 127.5 is truncated.
     */
    fun applyDim(parent: ViewGroup, dimAmount: Float) {
        val dim = ColorDrawable(Color.BLACK)
        dim.setBounds(0, 0, parent.width, parent.height)
        dim.alpha = (255 * dimAmount).toInt()

        val overlay = parent.overlay
        overlay.add(dim)
    }

    /**
     * Clears every drawable on the overlay, so one dismissal removes all dims added to this root.
     */
    fun clearDim(parent: ViewGroup) {
        val overlay = parent.overlay
        overlay.clear()
    }

    /**
     * Written in the order the parcel constructor reads them; the subscription may be null and is
     * read back as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(spotAnnotation, flags)
        parcel.writeParcelable(spotChat, flags)
        parcel.writeParcelable(charity, flags)
        parcel.writeParcelable(spotChatSubscription, flags)
    }

    /**
     * Zero because none of the parcelled fields hold file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcelable needs a static CREATOR field; naming the companion object CREATOR produces it,
     * and createFromParcel routes to the parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<CharityhubActivity> {
        override fun createFromParcel(parcel: Parcel): CharityhubActivity {
            return CharityhubActivity(parcel)
        }

        override fun newArray(size: Int): Array<CharityhubActivity?> {
            return arrayOfNulls(size)
        }
    }
}
