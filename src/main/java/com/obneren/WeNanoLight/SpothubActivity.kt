package com.obneren.WeNanoLight

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.libraries.maps.GoogleMap
import com.google.android.libraries.maps.OnMapReadyCallback
import com.google.android.libraries.maps.SupportMapFragment
import com.google.android.libraries.maps.model.Circle
import com.google.android.libraries.maps.model.Marker
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.AuthenticationHelper
import com.obneren.WeNanoLight.Helpers.RPCApiHelper
import com.obneren.WeNanoLight.Helpers.TransactionHelper
import com.obneren.WeNanoLight.Helpers.addKeyboardToggleListener
import com.obneren.WeNanoLight.Models.MarketItem
import com.obneren.WeNanoLight.Models.ServerRequest
import com.obneren.WeNanoLight.Models.SpotAnnotation
import com.obneren.WeNanoLight.Models.SpotChat
import com.obneren.WeNanoLight.Models.SpotChatSubscription
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.TwilioApiHelper
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.ViewComponents.MarketItemList
import com.obneren.WeNanoLight.ViewComponents.SpotmessagesList
import kotlinx.android.synthetic.main.activity_spothub.*

class SpothubActivity() : AppCompatActivity(), Parcelable, OnMapReadyCallback {

    private lateinit var mMap: GoogleMap
    //view components
    private var issSpot: Marker? = null
    private var selectedSpotCircle: Circle? = null
    private var willDonate: Boolean = false;
    private var willTipRandom: Boolean = false;
    internal var moderators = ArrayList<String>()
    internal var members = ArrayList<String>()
    internal var reportedMessages = ArrayList<String>()
    internal val nodeRequest = RPCApiHelper(this)
    internal lateinit var spotAnnotation: SpotAnnotation
    private lateinit var spotChat: SpotChat
    internal var teleportPrice: Double? = null
    internal var spotChatSubscription: SpotChatSubscription? = null
    internal var spotMessage: SpotMessage? = null
    // A scale of 1 means no pinch zoom has been applied yet.
    private var oldPinchScale: Float = 1.toFloat()
    internal var isMember: Boolean = false
    internal var isTeleported: Boolean = false
    internal var isLocal: Boolean = false
    internal var isBanned: Boolean = false
    internal val RPCHelper = RPCApiHelper(this)
    private var firstLaunch = true

    private var snToken = ""

    internal lateinit var adapter: SpotmessagesList
    private lateinit var auth: FirebaseAuth
    internal var bansListener: ListenerRegistration? = null
    private var currentMediaIndex: Int? = null
    lateinit var currentPhotoPath: String
    private var firebaseStore: FirebaseStorage? = null
    private var issListener: ListenerRegistration? = null
    private lateinit var itemLinearLayoutManager: LinearLayoutManager
    internal var lastMedia: SpotMedia? = null
    internal lateinit var linearLayoutManager: LinearLayoutManager
    internal lateinit var marketItemAdapter: MarketItemList
    private var mediaListener: ListenerRegistration? = null
    internal var memberListener: ListenerRegistration? = null
    private var messageViewDisplayed: Boolean = false
    internal var payoutInProgress: Boolean = false
    internal var payoutVerifyListener: ListenerRegistration? = null
    private lateinit var rootLayout: ConstraintLayout
    internal var spotListener: ListenerRegistration? = null
    internal var spotMessageListener: ListenerRegistration? = null
    private var storageReference: StorageReference? = null
    private var teleportBtnDisplayed: Boolean = false
    private var teleportCut: Double? = null
    internal val fb = FirebaseHelper()
    private var authenticationHelper = AuthenticationHelper(this, this)
    // Request codes must stay distinct so each returned result maps to exactly one action.
    private val PICK_IMAGE_REQUEST = 71
    private val TAKE_PICTURE_REQUEST = 72
    private val RECORD_VIDEO_REQUEST = 73
    private val PERMISSION_REQUEST_CODE = 200
    internal val transactionHelper = TransactionHelper(this)
    internal val twillio = TwilioApiHelper(this)
    internal val serverRequest = ServerRequest(this)
    internal var spotMessages = ArrayList<SpotMessage>()
    internal var marketItems = ArrayList<MarketItem>()
    private var recentUsers = ArrayList<String>()
    private var medias = ArrayList<SpotMedia>()
    // Application context, which stays valid after this activity is destroyed.
    private val c: Context = WeNanoApp.instance.applicationContext


    constructor(parcel: Parcel) : this() {
        // Reads must follow the order the three values were written to the parcel; the first two
        // use !! and throw if absent, while the subscription may be null.
        spotAnnotation = parcel.readParcelable<SpotAnnotation>(SpotAnnotation::class.java.classLoader)!!
        spotChat = parcel.readParcelable<SpotChat>(SpotChat::class.java.classLoader)!!
        spotChatSubscription = parcel.readParcelable(SpotChatSubscription::class.java.classLoader)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spothub)
        val authenticationHelper = AuthenticationHelper(this, this)
        // The keyboard stays hidden when the hub opens, even if an input has focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        val user = UserManager.user

        // Every field set below, including spotAnnotation, which onStart reads, is assigned only
        // when a user is signed in.
        if (user != null) {

            val storage = Firebase.storage
            val storageRef = storage.reference
            auth = FirebaseAuth.getInstance()
            firebaseStore = FirebaseStorage.getInstance()
            storageReference = FirebaseStorage.getInstance().getReference()

            // Both extras are required: !! throws at launch if the starting intent leaves out
            // either one. The subscription extra below is optional and stays null when missing.
            spotAnnotation = intent.getParcelableExtra<SpotAnnotation>("spotAnnotation")!!
            spotChat = intent.getParcelableExtra<SpotChat>("spotChat")!!
            spotChatSubscription =
                    intent.getParcelableExtra<SpotChatSubscription?>("spotChatSubscription")
            linearLayoutManager = LinearLayoutManager(this)
            itemLinearLayoutManager = LinearLayoutManager(this)

            spothub_messagelist.layoutManager = linearLayoutManager
            spothub_itemlist.layoutManager = itemLinearLayoutManager
            marketItemAdapter = MarketItemList(marketItems)
            adapter = SpotmessagesList(spotMessages)
            adapter.setOnItemClick(OnCreateItemClick(this, storageRef, user))
            adapter.setOnItemHold { v:SpotMessage -> showReportMessagePopup(v) }

            actionBar?.hide()
            spothub_messagelist.setAdapter(adapter)
            spothub_itemlist.setAdapter(marketItemAdapter)

            val locationHelper:LocationHelper = LocationHelper(this)
            var shard_check = locationHelper.checkPermission()
            Log.d("LOCATIONSHARD",shard_check.toString())
            // Without location permission the label warns that chat and payouts need location
            // sharing.
            if( !shard_check ) {
                spothub_infolabel.text = "You are not sharing your location, please enable location sharing to access chat and be able to get payouts"
            }

            val mapFragment =
                    supportFragmentManager.findFragmentById(R.id.map_spothub_iss) as SupportMapFragment
            // The map arrives later through this activity's onMapReady; it is made non-clickable
            // here so touches do nothing.
            mapFragment.getMapAsync(this)
            mapFragment.view?.isClickable = false

            // the map stays visible for this one spot account and for spots without an image
            if(spotAnnotation.spot.getAllowContent()) mapFragment.view?.visibility = View.INVISIBLE
            else {
                if( (spotAnnotation.spot.getSpotAccount() != "nano_3fbrey95jwskz8zax1ssc5jzbih6gxfbtw4qwsn8pssxcnq7c87nx135bwxu") && (spotAnnotation.spot.getSpotImage() != "") )
                    mapFragment.view?.visibility = View.INVISIBLE
                else
                    mapFragment.view?.visibility = View.VISIBLE
            }

            val androidId = Settings.Secure.getString(
                    this.contentResolver,
                    Settings.Secure.ANDROID_ID
            )

            // Stores this device's ANDROID_ID in preferences on every launch of the hub.
            WeNanoApp.sPrefs.deviceID = androidId
            addKeyboardToggleListener(this, { isKeyboardOpen ->
                linearLayoutManager.scrollToPosition(spotMessages.size -1)
                // Frees vertical space for the message list while typing.
                spothub_bottom_btn_regular.visibility = if(isKeyboardOpen) View.GONE else  View.VISIBLE
                spothub_infolabel.visibility = if(isKeyboardOpen) View.GONE else  View.VISIBLE
            })

            // The spot's host is added as a moderator each time they open the hub.
            if(user.getAccountID() == spotAnnotation.spot.getHostAccount()){
               fb.addModerator(spotAnnotation.spot, user.getPerson() )
            }

            addStyle()
            handleListeners()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each Firestore listener is removed and nulled so its callbacks stop reaching this
        // activity once destroyed.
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
        // Clears the marker set in onStart, so no spot chat counts as open after the hub closes.
        WeNanoApp.currentSpotChat = null
    }


    override fun onStart() {
        super.onStart()
        updateStyle()
        // The token is reset on every start, including a return from the background.
        snToken = ""

        // Marks this spot's chat as the one on screen; set again on each start because onDestroy
        // clears it.
        WeNanoApp.currentSpotChat = spotAnnotation.spot.getSpotAccount()
    }

    // Parcelable needs this static CREATOR to rebuild the activity from a parcel.
    companion object CREATOR : Parcelable.Creator<SpothubActivity> {
        override fun createFromParcel(parcel: Parcel): SpothubActivity {
            return SpothubActivity(parcel)
        }

        /**
         * Returns an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<SpothubActivity?> {
            return arrayOfNulls(size)
        }
    }

}
