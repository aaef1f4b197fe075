package com.obneren.WeNanoLight

import android.content.Intent
import android.media.MediaPlayer
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import android.view.KeyEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.maps.GoogleMap
import com.google.android.libraries.maps.OnMapReadyCallback
import com.google.android.libraries.maps.model.LatLng
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.obneren.WeNanoLight.Models.MarketItem
import com.obneren.WeNanoLight.Models.UserManager
import java.util.UUID

class SpothubActivity : AppCompatActivity() , Parcelable, OnMapReadyCallback {

    var isBanned = false

    var lastMedia: SpotMedia? = null

    /**
     * Starts at 0, so the first onScale event's factor, which is always positive, is never below
     * it and the first step always lowers the overlay alpha.
     */
    private var oldPinchScale = 0f

    /*___ Class overrides ___*/
    override fun describeContents() = 0
    override fun writeToParcel(p0: Parcel?, p1: Int) { }

    override fun onMapReady(p0: GoogleMap?) { }

/*___ Background and UI ___*/

    // Wires up the click, touch, focus and editor listeners of the Spot hub screen.
    fun handleListeners() {

        findViewById<Button>(R.id.spothub_close_btn).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(R.id.spothub_notification_btn).setOnClickListener {

            toggleMute()
        }
        findViewById<ImageView>(R.id.spothub_randomcontent_btn).setOnClickListener {

            getRandomContent()
        }

        findViewById<ImageView>(R.id.spothub_sendmessage_btn).setOnClickListener {

            sendBasicMessage()
        }

        findViewById<TextView>(R.id.spothub_teleport_btn).setOnClickListener(TeleportClickListener(this))

        findViewById<TextView>(R.id.spothub_bottom_payout_btn).setOnClickListener(PayoutClickListener(this))

        findViewById<ImageView>(R.id.spothub_donate_btn).setOnClickListener {
            openSendMoneyPopup(null, false, false)
        }

        findViewById<ImageView>(R.id.spothub_tiprandom_btn).setOnClickListener {
            prepareTipRandom()
        }

        findViewById<ImageView>(R.id.spothub_spotinfo_btn).setOnClickListener {
            goToSpotinfo()
        }

        findViewById<ImageView>(R.id.spothub_subscribe_btn).setOnClickListener {
            toggleSubscription()
        }


        findViewById<ImageView>(R.id.spothub_tipcontent_btn).setOnClickListener {

            // Nothing happens if no media is shown yet or no user is signed in.
            lastMedia?.let {
                UserManager.user?.let{ userDetails ->
                    if (it.owner.account == userDetails.accountID) {
                        findViewById<TextView>(R.id.spothub_infolabel).text = "You can not tip your own content"
                        // Only leaves this click lambda; the label text stays until something else
                        // sets it.
                        return@setOnClickListener
                    } else {
                        openSendMoneyPopup(it.owner, false, true)
                    }
                }
            }
        }

        findViewById<ImageView>(R.id.spothub_reportcontent_btn).setOnClickListener {


            lastMedia?.let {
                    showReportContentPopup(it)
            }
        }

        findViewById<EditText>(R.id.spothub_message_et).onFocusChangeListener = SpotMessageFocusListener

        findViewById<EditText>(R.id.spothub_message_et).setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                when (actionId) {
                    EditorInfo.IME_ACTION_SEND -> {
                        sendBasicMessage()
                    }
                }
                // Returning true consumes every editor action, not only send, so no default
                // handling runs for any of them.
                return true
            }
        })

        findViewById<ImageView>(R.id.spothub_admin_btn).setOnClickListener {

            toggleAdmin(true)
        }

        findViewById<TextView>(R.id.spothub_bottom_uploadcontent_btn).setOnClickListener {
            // The intro popup is only shown once permission is granted; otherwise permission is
            // requested and the user must tap again.
            if (this.checkPermission())
            {
                this.showAlertPopup("Share Something?", "We here at WeNano recognize that this year was unique in its challenges presented to people around the world. As the Calendar year comes to close we find ourselves looking to the next year with hope and excitement for what we can do to spread good will to as many people as we can. \n \n  In this Spot we invite users to share a picture that celebrates the happiness you hope to see continue in the coming year. \n \n Whether it be end of year celebrations or life events from the previous 12 months, Help us end this year and start the next with a reminder of the many great things that this world has to offer when we allow ourselves to find the good.", "Intro", "Continue")

            } else {
                this.requestPermission()
            }

        }

        findViewById<ImageView>(R.id.spothub_backgroundimage_btn).setOnClickListener {
            this.launchGallery()
        }

        findViewById<VideoView>(R.id.spothub_background_video).setOnPreparedListener(BackgroundVideoPreparedListener)

        findViewById<TextView>(R.id.spothub_bottom_verification_btn).setOnClickListener {

            // Spots that need content for payout ask for permission first and then show the
            // content prompt; other Spots go straight to the confirm popup.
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

        findViewById<ChipGroup>(R.id.spothub_selection_cg).setOnCheckedChangeListener(object: ChipGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: ChipGroup?, checkedId: Int) {

                // Any other id, including none checked, leaves the lists as they are.
                if (checkedId == findViewById<Chip>(R.id.spothub_selection_chat).id) {
                    findViewById<RecyclerView>(R.id.spothub_messagelist).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.spothub_itemlist).visibility = View.INVISIBLE
                    this@SpothubActivity.updateStyle()
                    findViewById<TextView>(R.id.spothub_list_marketitem_btn).visibility = View.INVISIBLE
                } else if (checkedId == findViewById<Chip>(R.id.spothub_selection_marketplace).id) {
                    findViewById<RecyclerView>(R.id.spothub_messagelist).visibility = View.INVISIBLE
                    findViewById<RecyclerView>(R.id.spothub_itemlist).visibility = View.VISIBLE
                    // Hiding the video here also turns off the overlay tap toggle, which only acts
                    // while the video is visible.
                    findViewById<VideoView>(R.id.spothub_background_video).visibility = View.INVISIBLE

                    // Items are fetched before the market UI is refreshed.
                    this@SpothubActivity.getMarketItems()
                    this@SpothubActivity.updateMarketUI()

                    this@SpothubActivity.hideTextInput(true)

                    findViewById<TextView>(R.id.spothub_list_marketitem_btn).visibility = View.VISIBLE
                }
            }
        })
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
                    // Example: with distancePayout 100, listing is allowed up to 300. The -1
                    // sentinel never exceeds a non-negative limit.
                    if (distanceToSpot > (this@SpothubActivity.spotAnnotation.spot.distancePayout*3))
                    {
                        this@SpothubActivity.showAlertPopup("Out Of Range!", "You need to be within 3x range of the Spot to list an item at this SpotMarket", "", "Close")
                        return@setOnClickListener
                    }

                    // The range check runs first, so a banned user who is out of range sees the
                    // range message.
                    if (this@SpothubActivity.isBanned)
                    {
                        this@SpothubActivity.showAlertPopup("Banned From Spot", "You are banned from this Spot and not able to list item for sale at the SpotMarket. Contact moderatores if you have any questions", "", "Close")
                        return@setOnClickListener
                    }

                    val listActivity = Intent(this@SpothubActivity, ListItemActivity::class.java)


                    // A fresh code is made on every tap, so backing out and tapping again starts a
                    // different item.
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

        val detector = ScaleGestureDetector(this@SpothubActivity, object :
            ScaleGestureDetector.SimpleOnScaleGestureListener(){
            // Read once when the listener is built, so later pinches continue from this field and
            // do not see alpha changes made to the view elsewhere.
            var alpha = findViewById<View>(R.id.spothub_alpha_layer_view).alpha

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

                // Pinching in raises the overlay alpha, pinching out lowers it
                if (detector.scaleFactor < this@SpothubActivity.oldPinchScale)
                {
                    // Each scale event moves alpha by 0.02, so going from 1 to 0 takes 50 events.
                    alpha += 0.02f
                } else {
                    alpha -= 0.02f
                }

                this@SpothubActivity.oldPinchScale = detector.scaleFactor

                // Keeps alpha within 0..1 however many events arrive.
                if (alpha > 1f)
                {
                    alpha = 1f
                }

                if (alpha < 0f)
                {
                    alpha = 0f
                }

                findViewById<View>(R.id.spothub_alpha_layer_view).alpha = alpha
                // The top and bottom layers never drop below 0.8 and only follow the main overlay
                // when it is above 0.8, e.g. 0.9 gives 0.9 but 0.5 gives 0.8.
                if (alpha > 0.8f)
                {
                    findViewById<View>(R.id.spothub_alpha_layer_topview).alpha = alpha
                    findViewById<View>(R.id.spothub_alpha_layer_bottomview).alpha = alpha
                } else {
                    findViewById<View>(R.id.spothub_alpha_layer_topview).alpha = 0.8f
                    findViewById<View>(R.id.spothub_alpha_layer_bottomview).alpha = 0.8f
                }

                // Uses the same 0.1 threshold as onScaleEnd, which switches gallery mode once the
                // gesture finishes.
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

                // The base listener returns true, so the detector resets its baseline and each
                // scaleFactor is relative to the previous event, not to the gesture start.
                return super.onScale(detector)
            }
        })

        // The same detector is shared by the list, overlay, image and video, so pinching on any of
        // them drives one overlay alpha.
        findViewById<RecyclerView>(R.id.spothub_messagelist).setOnTouchListener(MessageListTouchListener(detector))

        findViewById<View>(R.id.spothub_alpha_layer_view).setOnTouchListener (AlphaLayerTouchListener(detector))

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

        findViewById<ImageView>(R.id.spothub_background_image).setOnTouchListener(BackgroundImageTouchListener(detector))

        findViewById<VideoView>(R.id.spothub_background_video).setOnTouchListener(BackgroundVideoTouchListener(detector))



        findViewById<VideoView>(R.id.spothub_background_video).setOnClickListener{
            if (findViewById<VideoView>(R.id.spothub_background_video).isPlaying) {
                findViewById<VideoView>(R.id.spothub_background_video).pause()
            } else {
                Log.d("VIDEO", "Tapping")
                findViewById<VideoView>(R.id.spothub_background_video).start()

            }
        }

        // A VideoView holds one prepared listener, so this one replaces
        // BackgroundVideoPreparedListener from earlier in this method, and only this one runs once
        // the video is ready.
        findViewById<VideoView>(R.id.spothub_background_video).setOnPreparedListener(object : MediaPlayer.OnPreparedListener{

            override fun onPrepared(mp: MediaPlayer?) {
                // Makes the view's background transparent once the video is ready, so the frames
                // are not covered.
                findViewById<VideoView>(R.id.spothub_background_video).setBackground(getDrawable(R.color.zxing_transparent))
            }
        })
    }

}
