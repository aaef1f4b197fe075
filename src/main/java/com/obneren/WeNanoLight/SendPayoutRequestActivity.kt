/*
 * Lets a user capture a picture or video at a spot, upload it to Firebase Storage and file a
 * payout verification request for it, then optionally post it to the spot's public chat and share
 * it. onCreate reads the spot and coordinates from the launching intent, wires the buttons and
 * styles the screen. The capture buttons start a camera activity for a result, and
 * onActivityResult stores the returned path in picturePath, sets isVideo and binds the confirm
 * button to addContentPicture or addContentMovie. Each upload chains a download-URL lookup, and on
 * success writes a media record, chat messages and the verification request before showing either
 * a plain alert or the share prompt. The popups dim the window through its root overlay and clear
 * the dim when dismissed.
 */
package com.obneren.WeNanoLight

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
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroupOverlay
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.Switch
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import android.transition.Slide
import androidx.transition.TransitionManager
import com.google.android.libraries.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storageMetadata
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.UserManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Also implements Parcelable, but only spot is written and read back, so every other field starts
 * at its default when an instance comes from CREATOR.
 */
class SendPayoutRequestActivity() : AppCompatActivity(), Parcelable{
    /**
     * True after a video capture and false after a picture; it picks the MIME type of the share
     * intent and the wording of the share prompt.
     */
    private var isVideo = false

    private val fb = FirebaseHelper()

    private var firebaseStore: FirebaseStorage? = null
    /**
     * Root of the storage bucket; upload paths are built beneath it with child().
     */
    private var storageReference: StorageReference? = null
    private lateinit var auth: FirebaseAuth
    /**
     * The spot the request is for; it is null when the intent carried no Spot, and then the upload
     * and share actions do nothing.
     */
    private var spot: Spot? = null
    private var spotMedia: SpotMedia? = null
    /**
     * Set in onCreate before any listener can run; it is copied into the media record and the
     * verification request.
     */
    private lateinit var location: LatLng
 
    /**
     * Distinct request codes let onActivityResult tell a picture capture (101) from a video
     * capture (102).
     */
    private val GET_CAMERA_REQUEST = 101
    private val GET_VIDEO_CAMERA_REQUEST = 102
    /**
     * Uri of the most recent capture from either camera. A new capture replaces it, and both
     * upload paths and both share intents read it.
     */
    private var picturePath: Uri? = null

    /**
     * Rebuilds an instance from a parcel written by writeToParcel, restoring only spot.
     */
    constructor(parcel: Parcel) : this() {
        spot = parcel.readParcelable(Spot::class.java.classLoader)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_verification_content)
        auth = FirebaseAuth.getInstance()
        firebaseStore = FirebaseStorage.getInstance()
        val storage = FirebaseStorage.getInstance()
        storageReference = storage.reference

        val extras = intent

        // as? yields null when the extra is missing or is not a Spot, so spot becomes null instead
        // of the cast throwing.
        spot = extras.getParcelableExtra<Parcelable>("spot") as? Spot
        // Missing coordinates default to 0.0, so the location becomes (0.0, 0.0).
        val lat = extras.getDoubleExtra("latitude", 0.0)
        val lng = extras.getDoubleExtra("longitude", 0.0)
        location = LatLng(lat, lng)

        handleListeners()
        setStyle()
    }

    private fun setStyle(){
        Log.d("DISPLAYCONTENT", "The url is $picturePath")
        val uploadBtn = findViewById<Button>(R.id.uploadcontent_confirm_btn)
        // The confirm button stays disabled until onActivityResult receives a capture and enables
        // it.
        uploadBtn.isEnabled = false
        val picBtn = findViewById<TextView>(R.id.uploadcontent_picture_btn)
        // lowercase makes the match case-insensitive, so "Video" or "VIDEO" also hide the picture
        // button and leave only the video camera; a null spot or null content type keeps the
        // button visible.
        if(spot?.payoutContentType?.lowercase() == "video"){
            picBtn.visibility = View.INVISIBLE
        }else {
            picBtn.visibility = View.VISIBLE
        }
        // An empty instruction string leaves the layout's default description in place.
        if(spot?.verificationInstructions != ""){
            val description = findViewById<TextView>(R.id.uploadcontent_description)
            description.text = "The spot owner has some custom verification settings. Make sure you follow these to be able to get payouts: ${spot?.verificationInstructions}"
        }
    }

    /**
     * Binds the fixed buttons once at creation. The confirm button is bound later, in
     * onActivityResult, because its action depends on which kind of capture came back.
     */
    private fun handleListeners(){
        val videoView = findViewById<VideoView>(R.id.uploadcontent_video)
        // Tapping the video resumes or replays the clip loaded by configureVideoView.
        videoView.setOnClickListener{
            findViewById<VideoView>(R.id.uploadcontent_video).start()
        }
        val backBtn = findViewById<Button>(R.id.uploadcontent_back_btn)
        backBtn.setOnClickListener {
            finish()
        }
        val videoBtn = findViewById<TextView>(R.id.uploadcontent_video_btn)
        videoBtn.setOnClickListener {
            launchVideoCamera()
        }
        val picBtn = findViewById<TextView>(R.id.uploadcontent_picture_btn)
        picBtn.setOnClickListener {
            launchCamera()
        }
        val shareBtn = findViewById<TextView>(R.id.uploadcontent_share_btn)
        shareBtn.setOnClickListener {
            // Does nothing until both a capture and a spot exist; the button itself is only made
            // visible by the share prompt's confirm action.
            if(picturePath != null && spot != null){
                //Share dialog
                val herfIDRaw = spot!!.spotAccount.replace("nano_", "")
                val herfID = herfIDRaw.take(4) + herfIDRaw.takeLast(4)
                val href = "https://s.wena.no/s/$herfID"
                val shareText = "I just visited the ${spot!!.title} WeNano Spot! ${href}"
                // The camera's file, handed on as a content Uri; a file Uri would throw FileUriExposedException.
                val spotURI = FileProvider.getUriForFile(this, "$packageName.fileprovider", File(picturePath!!.path!!))
                // Both branches build the same ACTION_SEND intent with text and stream; only the
                // MIME type differs, chosen by isVideo.
                if(isVideo) {
                    val share: Intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, shareText)
                        putExtra(Intent.EXTRA_STREAM, spotURI)
                        type = "video/mp4"
                    }
                    // createChooser with a null title shows the system's default chooser.
                    startActivity(Intent.createChooser(share, null))
                }else{
                    val share: Intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, shareText)
                        putExtra(Intent.EXTRA_STREAM, spotURI)
                        type = "image/jpeg"
                    }
                    startActivity(Intent.createChooser(share, null))
                }
            }
        }
    }

    /**
     * Starts the in-app photo camera; its result, with the file path in the "path" extra, arrives
     * in onActivityResult under GET_CAMERA_REQUEST.
     */
    private fun launchCamera(){
        val start = Intent(this, CameraXActivity::class.java)
        startActivityForResult(start, GET_CAMERA_REQUEST)
    }

    /**
     * Starts the in-app video camera; its result arrives in onActivityResult under
     * GET_VIDEO_CAMERA_REQUEST.
     */
    private fun launchVideoCamera(){
        val start = Intent(this, CameraXVideoActivity::class.java)
        startActivityForResult(start, GET_VIDEO_CAMERA_REQUEST)
    }

    /**
     * Uploads the captured picture and, on success, records it and files the payout request. A
     * missing user, spot or picture makes it return without any feedback; a decode failure shows
     * an alert; an upload failure only restores the confirm button.
     */
    private fun addContentPicture() {
        val user = UserManager.user
        if(user != null) {
            // Local copies of the fields are taken so the asynchronous callbacks use the values
            // from when the upload started.
            val loc = location
            val selectedSpot = spot
            if(selectedSpot != null) {
                Log.d("TEST", "1")
                val pictureURI = picturePath

                if(pictureURI != null){
                    Log.d("TEST", "2")
                    var bitmap: Bitmap? = null
                    try {
                        Log.d("RUNNING ACT", "3")
                        // ImageDecoder exists from API 28 (P); older systems fall back to the
                        // MediaStore call.
                        bitmap = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                            ImageDecoder.decodeBitmap(ImageDecoder.createSource(this.contentResolver, pictureURI))
                        }else{
                            MediaStore.Images.Media.getBitmap(this.contentResolver, pictureURI)
                        }
                        Log.d("RUNNING ACT", bitmap.toString())
                        Log.d("RUNNING ACT", "5")
                    } catch (e : IOException) {
                        Log.d("RUNNING ACT", "4")
                        e.printStackTrace()
                        showAlertPopup("Upload Failed", "The captured picture could not be read. Please capture it again.", "decodeFailed", "Close")
                    }
                    if(bitmap != null){
                        // Re-encodes the bitmap as JPEG at quality 50 to shrink the upload.
                        val byteArray = compressBitmap(bitmap, 50)
                        Log.d("TEST", "3")
                        val metaData = storageMetadata {
                            contentType = "application/octet-stream"
                        }
                        // contentUUID names the storage object and is reused as mediaID in the
                        // messages and as the id passed to requestPayoutVerification, which ties
                        // every record to the same file.
                        val contentUUID = UUID.randomUUID().toString()
                        // Objects go under spot/<spotAccount>/request/ with a fresh random name,
                        // so each request gets its own object.
                        val ref = storageReference?.child("spot/${selectedSpot.spotAccount}/request/${contentUUID}.png")
                        val uploadTask = ref?.putBytes(byteArray)

                        // Disabling the button while the upload runs keeps a second tap from
                        // starting another upload; idleText is kept so a failure can restore the
                        // label.
                        val uploadBtn = findViewById<Button>(R.id.uploadcontent_confirm_btn)
                        uploadBtn.isEnabled = false
                        val idleText = uploadBtn.text
                        uploadBtn.text = "Uploading"

                        // Chains the download-URL lookup after the upload. Rethrowing the upload's
                        // exception makes the chained task fail, so the listener below sees that
                        // failure instead of a URL lookup on an object that was never stored.
                        val urlTask = uploadTask?.continueWithTask{ task ->
                            if(!task.isSuccessful){
                                task.exception?.let{
                                    throw it
                                }

                            }
                            ref!!.downloadUrl
                        }
                        // Runs on the main thread when the chain finishes; success runs the writes
                        // below in order, and failure restores the button.
                        urlTask?.addOnCompleteListener{ task ->
                            if(task.isSuccessful){
                                val downloadUri = task.result
                                // mediaUUID is the message id, shared by the moderator message and
                                // the public spot message, while contentUUID identifies the media
                                // itself.
                                val mediaUUID = UUID.randomUUID().toString()

                                //Registers the uploaded picture in Firebase
                                val spotMedia = SpotMedia(
                                        contentUUID,
                                        ref!!.path,
                                        "image",
                                        selectedSpot,
                                        user.person,
                                        WeNanoApp.sPrefs.getDeviceID(),
                                        (System.currentTimeMillis().toDouble()/1000.0),
                                        LatLng(loc.latitude, loc.longitude),
                                        0,
                                        0.0,
                                        0,
                                        true,
                                        false,
                                        false)
                                // The timestamp is in seconds with a fraction, so 12345 ms becomes
                                // 12.345. The media record is sent before the messages that refer
                                // to its id.
                                fb.setMedia(spotMedia)

                                //Sends the message to ModChat
                                val messageToModSpot = SpotMessage(
                                        mediaUUID,
                                        selectedSpot.spotAccount,
                                        user.accountID,
                                        toBusiness = false,
                                        fromTeleport = false,
                                        fromLocal = true,
                                        message = "Requests to be verified for payouts",
                                        includesTransation = false,
                                        isMedia = true,
                                        mediaType = "image",
                                        mediaID = contentUUID,
                                        isPayoutRequest = true,
                                        sender = user.accountID,
                                        senderUserName = user.nickName,
                                        timeSent = (System.currentTimeMillis().toDouble()/1000.0)
                                )
                                fb.addModchatMessage(messageToModSpot)
                                fb.addModchatMessageAll(messageToModSpot, selectedSpot.title)

                                // Filed on every successful upload, whether or not the public
                                // switch below is on.
                                fb.requestPayoutVerification(selectedSpot, LatLng(loc.latitude, loc.longitude), true, contentUUID, false){

                                }

                                // The switch is read when the upload finishes, not when confirm
                                // was tapped, so toggling it during the upload changes the
                                // outcome.
                                if(findViewById<Switch>(R.id.uploadcontent_ispublic_switch).isChecked){
                                    //Sends the message to Spot Chat
                                    val messageToSpot = SpotMessage(
                                            mediaUUID,
                                            selectedSpot.spotAccount,
                                            user.accountID,
                                            toBusiness = false,
                                            fromTeleport = false,
                                            fromLocal = true,
                                            message = "Requested a payout!",
                                            includesTransation = false,
                                            isMedia = true,
                                            mediaType = "image",
                                            mediaID = contentUUID,
                                            isPayoutRequest = true,
                                            sender = user.accountID,
                                            senderUserName = user.nickName,
                                            timeSent = (System.currentTimeMillis().toDouble()/1000.0)
                                    )
                                    // Posting publicly leads to the share prompt; a private
                                    // request ends with an alert whose button closes the screen.
                                    fb.addSpotMessage(messageToSpot)
                                    fb.addSpotMessageAll(messageToSpot, selectedSpot.title)

                                        //Share dialog
                                        if(!isFinishing && !isDestroyed) shareOnSMPopup(selectedSpot)
                                }else{
                                    // The check is needed because this callback can fire after the
                                    // user has left the screen, and a popup cannot be shown on a
                                    // finishing or destroyed activity.
                                    if(!isFinishing && !isDestroyed) showAlertPopup("Request Sent", "Your request has been sent and are now awaiting approval", "payoutRequestSent", "Close")
                                }
                            }else{
                                // The button returns to its earlier state so the user can try
                                // again with the same capture.
                                uploadBtn.isEnabled = true
                                uploadBtn.text = idleText

                            }
                        }?.addOnFailureListener{

                        }
                    }
                }
            }
        }

    }

    /**
     * Same flow as addContentPicture for a video, but the file is uploaded straight from
     * picturePath with putFile, with no decoding or compression, so there is no read-failure
     * alert.
     */
    private fun addContentMovie() {
        val user = UserManager.user
        if(user != null) {
            val loc = location
            val selectedSpot = spot
            if(selectedSpot != null) {
                val movieURI = picturePath

                if(movieURI != null){

                    val metaData = storageMetadata {
                        contentType = "application/octet-stream"
                    }
                    val contentUUID = UUID.randomUUID().toString()
                    // Stored as an .mp4 object in the same request folder used for pictures.
                    val ref = storageReference?.child("spot/${selectedSpot.spotAccount}/request/${contentUUID}.mp4")
                    val uploadTask = ref?.putFile(movieURI)

                    val uploadBtn = findViewById<Button>(R.id.uploadcontent_confirm_btn)
                    uploadBtn.isEnabled = false
                    val idleText = uploadBtn.text
                    uploadBtn.text = "Uploading"

                    val urlTask = uploadTask?.continueWithTask{ task ->
                        if(!task.isSuccessful){
                            task.exception?.let{
                                throw it
                            }

                        }
                        ref!!.downloadUrl
                    }
                    urlTask?.addOnCompleteListener{ task ->
                        if(task.isSuccessful){
                            val downloadUri = task.result
                            
                            val mediaUUID = UUID.randomUUID().toString()
                            
                            // The record type here is "video", while the messages below carry
                            // mediaType "movie".
                            val spotMedia = SpotMedia(
                                    contentUUID,
                                    ref!!.path,
                                    "video",
                                    selectedSpot,
                                    user.person,
                                    WeNanoApp.sPrefs.getDeviceID(),
                                    (System.currentTimeMillis().toDouble()/1000.0),
                                    LatLng(loc.latitude, loc.longitude),
                                    0,
                                    0.0,
                                    0,
                                    true,
                                    false,
                                    false)
                            fb.setMedia(spotMedia)

                            //Sends the message to ModChat
                            val messageToModSpot = SpotMessage(
                                    mediaUUID,
                                    selectedSpot.spotAccount,
                                    user.accountID,
                                    toBusiness = false,
                                    fromTeleport = false,
                                    fromLocal = true,
                                    message = "Requests to be verified for payouts",
                                    includesTransation = false,
                                    isMedia = true,
                                    mediaType = "movie",
                                    mediaID = contentUUID,
                                    isPayoutRequest = true,
                                    sender = user.accountID,
                                    senderUserName = user.nickName,
                                    timeSent = (System.currentTimeMillis().toDouble()/1000.0)
                            )
                            fb.addModchatMessage(messageToModSpot)
                            fb.addModchatMessageAll(messageToModSpot, selectedSpot.title)

                            // Called with the same arguments as in the picture flow, differing
                            // only in contentUUID.
                            fb.requestPayoutVerification(selectedSpot, LatLng(loc.latitude, loc.longitude), true, contentUUID, false){
                            }

                            // Read when the upload completes, as in the picture flow.
                            if(findViewById<Switch>(R.id.uploadcontent_ispublic_switch).isChecked){
                                //Sends the message to Spot Chat
                                val messageToSpot = SpotMessage(
                                        mediaUUID,
                                        selectedSpot.spotAccount,
                                        user.accountID,
                                        toBusiness = false,
                                        fromTeleport = false,
                                        fromLocal = true,
                                        message = "Requested a payout!",
                                        includesTransation = false,
                                        isMedia = true,
                                        mediaType = "movie",
                                        mediaID = contentUUID,
                                        isPayoutRequest = true,
                                        sender = user.accountID,
                                        senderUserName = user.nickName,
                                        timeSent = (System.currentTimeMillis().toDouble()/1000.0)
                                )
                                fb.addSpotMessage(messageToSpot)
                                fb.addSpotMessageAll(messageToSpot, selectedSpot.title)

                                //Share dialog
                                if(!isFinishing && !isDestroyed) shareOnSMPopup(selectedSpot)
                            }else{
                                if(!isFinishing && !isDestroyed) showAlertPopup("Request Sent", "Your request has been sent and are now awaiting approval", "payoutRequestSent", "Close")
                            }

                        }else{
                            uploadBtn.isEnabled = true
                            uploadBtn.text = idleText

                        }
                    }?.addOnFailureListener{

                    }
                }
            }
        }

    }

    /**
     * Handles results from both camera activities. A cancelled or failed capture returns early and
     * keeps any earlier capture and confirm binding; a result without a path also changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        var uriString: String?
        Log.d("RUNNING ACT", "MESSAGE")
        if (resultCode != RESULT_OK) {
            Log.d("ACTRESULT", "FAILED")
            return
        }
        if (requestCode == GET_CAMERA_REQUEST) {
            // The camera activity reports its file as a path string in the "path" extra, which is
            // parsed into a Uri here.
            uriString = data?.getStringExtra("path")
            Log.d("PICTUREPATH", uriString ?: "No Path")
            if(uriString != null){
                picturePath = Uri.parse(uriString)
                
                isVideo = false

                // Only one preview is visible at a time; INVISIBLE keeps the hidden view's layout
                // space.
                findViewById<ImageView>(R.id.uploadcontent_picture).visibility = View.VISIBLE
                findViewById<VideoView>(R.id.uploadcontent_video).visibility = View.INVISIBLE

                findViewById<ImageView>(R.id.uploadcontent_picture).setImageURI(picturePath)
                findViewById<Button>(R.id.uploadcontent_confirm_btn).isEnabled = true
                // Rebinding replaces any earlier listener, so the confirm button always uploads
                // the latest kind of capture.
                findViewById<Button>(R.id.uploadcontent_confirm_btn).setOnClickListener {
                    addContentPicture()
                }
            }
        } else if(requestCode == GET_VIDEO_CAMERA_REQUEST) {
            uriString = data?.getStringExtra("path")
            Log.d("PICTUREPATH", uriString ?: "No Path")
            if(uriString != null){
                picturePath = Uri.parse(uriString)
                
                isVideo = true

                findViewById<ImageView>(R.id.uploadcontent_picture).visibility = View.INVISIBLE
                findViewById<VideoView>(R.id.uploadcontent_video).visibility = View.VISIBLE

                // configureVideoView reads picturePath, so it must run after the assignment above.
                configureVideoView()
                findViewById<Button>(R.id.uploadcontent_confirm_btn).isEnabled = true
                findViewById<Button>(R.id.uploadcontent_confirm_btn).setOnClickListener {
                    addContentMovie()
                }
            }
        }
    }

    /**
     * Loads the capture into the VideoView by its path string and starts playing it at once.
     */
    private fun configureVideoView(){
        Log.d("VIDEOURL", picturePath.toString())
        Log.d("NEWVIDEOURL", Uri.fromFile(File(picturePath.toString())).toString())
        findViewById<VideoView>(R.id.uploadcontent_video).setVideoPath(picturePath.toString())
        findViewById<VideoView>(R.id.uploadcontent_video).start()
    }

    /**
     * Shows a centered alert with the given texts, and nothing at all when no user is signed in.
     * Only the tag "payoutRequestSent" makes the button also close the screen; any other tag just
     * dismisses the popup.
     */
    fun showAlertPopup(header: String, message: String, tag: String, btnTitle: String){
        if(UserManager.user != null) {
            val container = window.decorView.rootView as ViewGroup
            // The screen is dimmed before the popup appears; the dismiss listener removes the dim
            // however the popup closes.
            applyDim(container, 0.5f)
            val inflater = layoutInflater
            val view = inflater.inflate(R.layout.popup_alert, null)
            val popupWindow = PopupWindow(view)
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val height = displayMetrics.heightPixels
            val width = displayMetrics.widthPixels
            // 85% of the display width, so on a 1080-pixel-wide screen the popup is 918 pixels
            // wide.
            popupWindow.width = (width * 0.85).toInt()


            view.findViewById<TextView>(R.id.popupalert_header).text = header
            view.findViewById<TextView>(R.id.popupalert_description).text = message
            view.findViewById<Button>(R.id.popupalert_mainbtn).text = btnTitle

            if(tag == "payoutRequestSent"){
                view.findViewById<Button>(R.id.popupalert_mainbtn).setOnClickListener {
                    popupWindow.dismiss()
                    finish()
                }
            }else{
                view.findViewById<Button>(R.id.popupalert_mainbtn).setOnClickListener {
                    popupWindow.dismiss()
                }
            }
            popupWindow.setOnDismissListener {
                clearDim(container)
            }

            // Outside touches and the back key dismiss the popup, which still runs clearDim
            // through the dismiss listener.
            popupWindow.isOutsideTouchable = true
            popupWindow.isFocusable = true
            popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                popupWindow.elevation = 10f
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Popup enter and exit transitions exist from API 23 (M).
                popupWindow.enterTransition = Slide(Gravity.TOP)
                popupWindow.exitTransition = Slide(Gravity.RIGHT)
            }
            // Animates the next layout change of the root layout.
            TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.sendpayoutrequest_activity))
            // Height follows the content, while the width was fixed above.
            popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
            popupWindow.showAtLocation(findViewById<ConstraintLayout>(R.id.sendpayoutrequest_activity), Gravity.CENTER, 0, 0)
        }
    }

    /**
     * Asks whether to share the capture. Confirm turns the screen into its submitted state and
     * then opens the share chooser; cancel closes the screen.
     */
    fun shareOnSMPopup(spot: Spot){
        val container = window.decorView.rootView as ViewGroup
        applyDim(container, 0.5f)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.popup_confirm, null)
        val popupWindow = PopupWindow(view)
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels
        popupWindow.width = (width * 0.85).toInt()
        popupWindow.setOnDismissListener {
            clearDim(container)
        }
        if(isVideo) {
            view.findViewById<TextView>(R.id.confirmpopup_description).text = "Do you want to share the video on your social platform of choice?"
        }else{
            view.findViewById<TextView>(R.id.confirmpopup_description).text = "Do you want to share the picture on your social platform of choice?"
        }
        view.findViewById<TextView>(R.id.confirmpopup_header).text = "Share?"

        view.findViewById<Button>(R.id.confirmpopup_confirm_btn).text = "View Share Options"
        view.findViewById<Button>(R.id.confirmpopup_cancel_btn).text = "Return To Spot"
        view.findViewById<Button>(R.id.confirmpopup_cancel_btn).background = resources.getDrawable(R.drawable.standard_button, null)
        view.findViewById<Button>(R.id.confirmpopup_confirm_btn).setOnClickListener {
            //Share dialog
            popupWindow.dismiss()
                // These changes happen before the chooser opens, so returning from it lands on the
                // submitted screen with the capture controls and the public switch hidden and the
                // share button shown.
                findViewById<Button>(R.id.uploadcontent_confirm_btn).text = "Return To Spot"
                findViewById<Button>(R.id.uploadcontent_confirm_btn).isEnabled = true
                findViewById<TextView>(R.id.uploadcontent_share_btn).visibility = View.VISIBLE
                findViewById<TextView>(R.id.uploadcontent_picture_btn).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.uploadcontent_video_btn).visibility = View.INVISIBLE
                findViewById<Switch>(R.id.uploadcontent_ispublic_switch).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.uploadcontent_ispublic_switchdescription).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.uploadcontent_ispublic_switchheader).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.uploadcontent_description).text = "Your request is now submitted and are awaiting " +
                        "approval. If you wish to share it on other Social Media, tap the top right button"
                // From now on confirm only closes the screen, so no second upload can start from
                // it.
                findViewById<Button>(R.id.uploadcontent_confirm_btn).setOnClickListener {
                    finish()
                }

            // Builds the same share intent as the share button. getUriForFile needs a FileProvider
            // declared with this authority whose paths cover the file, or it throws
            // IllegalArgumentException.
            if(picturePath != null) {
                val herfIDRaw = spot.spotAccount.replace("nano_", "")
                val herfID = herfIDRaw.take(4) + herfIDRaw.takeLast(4)
                val href = "https://s.wena.no/s/$herfID"
                val shareText = "I just visited the ${spot.title} WeNano Spot! ${href}"
                // The camera's file, handed on as a content Uri; a file Uri would throw FileUriExposedException.
                val spotURI = FileProvider.getUriForFile(this, "$packageName.fileprovider", File(picturePath!!.path!!))
                if(isVideo) {
                    val share: Intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, shareText)
                        putExtra(Intent.EXTRA_STREAM, spotURI)
                        type = "video/mp4"
                    }
                    startActivity(Intent.createChooser(share, null))
                }else{
                    val share: Intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, shareText)
                        putExtra(Intent.EXTRA_STREAM, spotURI)
                        type = "image/jpeg"
                    }
                    startActivity(Intent.createChooser(share, null))
                }
            }
        }
        // Cancel closes the whole screen, not just the popup.
        view.findViewById<Button>(R.id.confirmpopup_cancel_btn).setOnClickListener {
            popupWindow.dismiss()
            finish()
        }

        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.elevation = 10f
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow.enterTransition = Slide(Gravity.TOP)
            popupWindow.exitTransition = Slide(Gravity.RIGHT)
        }
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.sendpayoutrequest_activity))
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.showAtLocation(findViewById<ConstraintLayout>(R.id.sendpayoutrequest_activity), Gravity.CENTER, 0, 0)
    }

    /**
     * Covers the parent with a black drawable in its overlay, where alpha = (255 * 0.5).toInt() =
     * 127 for the half dim used here. The bounds take the parent's current size, so the drawable
     * does not follow later resizes.
     */
    fun applyDim(parent: ViewGroup, dimAmount: Float) {
        val dim = ColorDrawable(Color.BLACK)
        dim.setBounds(0, 0, parent.width, parent.height)
        dim.alpha = (255 * dimAmount).toInt()

        val overlay: ViewGroupOverlay = parent.overlay
        overlay.add(dim)
    }

    /**
     * Clears every drawable in the overlay, not only the dim, so anything else added there is
     * removed too.
     */
    fun clearDim(parent: ViewGroup) {
        val overlay: ViewGroupOverlay = parent.overlay
        overlay.clear()
    }
    /**
     * Encodes to JPEG in memory; quality runs from 0 to 100.
     */
    private fun compressBitmap(bitmap: Bitmap, quality: Int) : ByteArray{
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        return stream.toByteArray()
    }

    /**
     * Only spot is written; the constructor taking a Parcel reads it back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(spot, flags)
    }

    /**
     * 0 states that the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR, as the Parcelable contract requires, so the platform can find it as a static
     * field.
     */
    companion object CREATOR : Parcelable.Creator<SendPayoutRequestActivity> {
        override fun createFromParcel(parcel: Parcel): SendPayoutRequestActivity {
            return SendPayoutRequestActivity(parcel)
        }

        /**
         * Arrays start filled with nulls, matching the nullable element type.
         */
        override fun newArray(size: Int): Array<SendPayoutRequestActivity?> {
            return arrayOfNulls(size)
        }
    }

}
