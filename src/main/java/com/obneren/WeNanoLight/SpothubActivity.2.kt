package com.obneren.WeNanoLight

import android.net.Uri
import android.os.Parcelable
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.libraries.maps.OnMapReadyCallback
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.squareup.picasso.Picasso
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.CommonHelper
import com.obneren.WeNanoLight.Models.SpotAnnotation
import com.obneren.WeNanoLight.Models.SpotChatSubscription
import com.obneren.WeNanoLight.ViewComponents.SpotmessagesList

/**
 * Firestore listeners are held so that onStop can remove every one of them.
 */
class SpothubActivity : AppCompatActivity(), Parcelable, OnMapReadyCallback {

    lateinit var adapter: SpotmessagesList
    var bansListener: ListenerRegistration? = null
    private var currentMediaIndex: Int? = null
    private var issListener: ListenerRegistration? = null
    var lastMedia: SpotMedia? = null
    private var mediaListener: ListenerRegistration? = null
    var memberListener: ListenerRegistration? = null
    var payoutVerifyListener: ListenerRegistration? = null
    var spotListener: ListenerRegistration? = null
    var spotMessageListener: ListenerRegistration? = null
    val fb = FirebaseHelper()
    var reportedMessages = ArrayList<String>()
    private var snToken: String? = null
    /**
     * Filled by the media listener; getRandomContent only runs while this is non-empty.
     */
    private var medias = ArrayList<SpotMedia>()
    private val c = WeNanoApp.instance.applicationContext
    lateinit var spotAnnotation: SpotAnnotation
    var spotChatSubscription: SpotChatSubscription? = null

    override fun onRestart() {
        super.onRestart()
        // The restart token is cleared before updateStyle runs again.
        snToken = ""
        updateStyle()
        // currentSpotChat holds this spot's account only while the activity is in the foreground;
        // onPause and onStop set it back to null.
        WeNanoApp.currentSpotChat = spotAnnotation.spot.spotAccount
    }

    override fun onResume() {
        super.onResume()
        updateStyle()
        WeNanoApp.currentSpotChat = spotAnnotation.spot.spotAccount
    }

    override fun onPause() {
        super.onPause()
        val nanoSpotsBackgroundVideo = findViewById<VideoView>(R.id.spothub_background_video)
        nanoSpotsBackgroundVideo.visibility = View.INVISIBLE
        // A remembered movie or video is forgotten here. An image stays in lastMedia.
        if (lastMedia?.mediaType == "movie") {

            lastMedia = null
        } else if  (lastMedia?.mediaType == "video"){

            lastMedia = null
        }

        val nanoSpotsBackgroundVideo2 = findViewById<VideoView>(R.id.spothub_background_video)
        nanoSpotsBackgroundVideo2.background = getDrawable(R.color.LT_primaryBackground)

        WeNanoApp.currentSpotChat = null
    }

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

        // Each registration is removed and nulled, so no snapshot updates arrive while the
        // activity is stopped.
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



    private fun addStyle() {

        findViewById<EditText>(R.id.spothub_message_et).imeOptions = EditorInfo.IME_ACTION_SEND
        // setRawInputType changes only the keyboard's input type. With IME_ACTION_SEND, the
        // keyboard can offer a Send key while the field still wraps over several lines.
        findViewById<EditText>(R.id.spothub_message_et).setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        setRightNavBar()

        findViewById<TextView>(R.id.spothub_header).text = spotAnnotation.spot.title.toString()

        hideTextInput(true)

        findViewById<TextView>(R.id.spothub_teleport_btn).visibility = View.GONE

        findViewById<TextView>(R.id.spothub_infolabel).visibility = View.VISIBLE

        if (spotChatSubscription != null) {
            findViewById<TextView>(R.id.spothub_bottom_subscribetext).text = "unsubscribe from chat"
            // The drawable is looked up by name at runtime. getIdentifier returns 0 when no
            // drawable has that name.
            val id = c.resources.getIdentifier("unsubscribe_hub_btn", "drawable", c.packageName)
            findViewById<ImageView>(R.id.spothub_subscribe_btn).setImageResource(id);
        } else {
            findViewById<TextView>(R.id.spothub_bottom_subscribetext).text = "subscribe to chat"
        }

        snToken = ""

        setBackground()


        findViewById<RecyclerView>(R.id.spothub_itemlist).visibility = View.INVISIBLE

    }

    fun updateStyle() {


        updateSubscribers()

        listenToSpot()
        listenForBans()
        listenForMembers()
        checkVerification()
        // Chat availability is checked only after the user status check succeeds. On failure it is
        // skipped.
        checkUserStatus { successful ->
            if (successful) {
                checkChatAvailability()
            }
        }
        checkModerator()

        fb.getReportedMessages(spotAnnotation.spot) { messages ->
            Log.d("ReportedMessage:","reportedMessages")
            reportedMessages = messages
            // The message list is redrawn so its rows pick up the new reported-message IDs.
            findViewById<RecyclerView>(R.id.spothub_messagelist).adapter?.notifyDataSetChanged()
        }

        if (spotAnnotation.spot.hasMarketplace) {
            findViewById<ChipGroup>(R.id.spothub_selection_cg).visibility = View.VISIBLE
        } else {
            findViewById<ChipGroup>(R.id.spothub_selection_cg).visibility = View.GONE
        }

        // Market items load only while the marketplace chip is the selected one.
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

        // Spots that allow content, or that require content for payouts, rotate through shared
        // media. They never show their fixed image.
        if (spotAnnotation.spot.allowContent == true || spotAnnotation.spot.payoutContentRequirement == true) {

            Log.d("BACKGROUNd","THIS IS THE WAY")

            // The callback can fire on every media change. Each time, it replaces the list and
            // picks new content.
            fb.listenToSpotMedia(spotAnnotation.spot) { listener, list ->

                mediaListener = listener
                medias = list
                if (medias.size > 0) {

                    getRandomContent()
                }
            }
        } else if (spotAnnotation.spot.spotImage != "" && spotAnnotation.spot.spotAccount != "nano_3fbrey95jwskz8zax1ssc5jzbih6gxfbtw4qwsn8pssxcnq7c87nx135bwxu") {

            val nanoSpotsBackgroundImage = findViewById<ImageView>(R.id.spothub_background_image)
            nanoSpotsBackgroundImage.visibility = View.VISIBLE

            val nanoSpotsBackgroundVideo = findViewById<VideoView>(R.id.spothub_background_video)
            nanoSpotsBackgroundVideo.visibility = View.GONE

            val spotImageRef = storageRef.child(spotAnnotation.spot.spotImage)

            spotImageRef.downloadUrl.addOnSuccessListener(OnSuccessListener<Uri> { uri ->

                Picasso.get().load(uri).into(findViewById<ImageView>(R.id.spothub_background_image))

            })

        } else {

            findViewById<ImageView>(R.id.spothub_background_image).setImageResource(android.R.color.transparent)
        }
    }


    fun getRandomContent() {

        var storage = Firebase.storage
        var storageRef = storage.reference
        val context = WeNanoApp.instance.applicationContext

        // random() throws on an empty range, so callers must make sure medias is not empty.
        var currentIndex = medias.indices.random()

        // Pick a different item than the one currently shown, if there is more than one
        while(currentIndex == currentMediaIndex && medias.size > 1) {
            currentIndex = medias.indices.random()
        }

        currentMediaIndex = currentIndex
        val randomMedia = medias[currentIndex]

        // The current video is paused before switching, so it does not keep playing under a newly
        // shown image.
        findViewById<VideoView>(R.id.spothub_background_video).pause()

        var friendlyTime = ""

        // Every media type other than "image" is handled as a video.
        if (randomMedia.mediaType == "image") {

            val nanoSpotsBackgroundImage = findViewById<ImageView>(R.id.spothub_background_image)
            nanoSpotsBackgroundImage.visibility = View.VISIBLE

            val nanoSpotsBackgroundVideo = findViewById<VideoView>(R.id.spothub_background_video)
            nanoSpotsBackgroundVideo.visibility = View.GONE

            var spotImageRef = storageRef.child(randomMedia.url)

            spotImageRef.downloadUrl.addOnSuccessListener(OnSuccessListener<Uri> { uri ->

                Picasso.get().load(uri).into(findViewById<ImageView>(R.id.spothub_background_image))

            })

            // The upload time is compared in seconds. For example, a current time of 1,000,000 s
            // and an upload at 999,880 s give 120 s.
            var timeAgo = (System.currentTimeMillis() / 1000.0) - randomMedia.timeUploaded
            friendlyTime += CommonHelper().convertFromDuration(timeAgo)

            findViewById<TextView>(R.id.spothub_infolabel).text = "This picture was shared by " + randomMedia.owner.nickName + " " + friendlyTime + " ago"
        } else {

            val nanoSpotsBackgroundImage = findViewById<ImageView>(R.id.spothub_background_image)
            nanoSpotsBackgroundImage.visibility = View.GONE

            val nanoSpotsBackgroundVideo = findViewById<VideoView>(R.id.spothub_background_video)
            nanoSpotsBackgroundVideo.visibility = View.VISIBLE

            configureVideoView(randomMedia)

            var timeAgo = (System.currentTimeMillis() / 1000.0) - randomMedia.timeUploaded
            friendlyTime += CommonHelper().convertFromDuration(timeAgo)

            findViewById<TextView>(R.id.spothub_infolabel).text = "This video was shared by " + randomMedia.owner.nickName + " " + friendlyTime + " ago"
        }
        // onPause and onStop read this value to decide whether to clear it.
        lastMedia = randomMedia
    }

}
