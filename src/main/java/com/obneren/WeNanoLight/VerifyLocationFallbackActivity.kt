/*
 * Lets the user capture a photo or a video through a separate camera activity and upload it to
 * Firebase Storage as the evidence behind a payout verification request for a spot. The spot comes
 * from the launching intent, and so do the latitude and longitude, which default to 0.0 each when
 * missing. onActivityResult stores the captured URI, shows a preview and only then enables
 * Confirm, binding it to either the picture or the movie upload. Each upload chains a storage put
 * into a download-URL lookup; on success it records a media entry, posts moderator chat messages
 * and files the request through FirebaseHelper. Confirmation shows a dimmed popup whose button
 * closes the activity.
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
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import android.transition.Slide
import androidx.transition.TransitionManager

import com.google.android.libraries.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.google.firebase.storage.ktx.storageMetadata
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.UserManager

import kotlinx.android.synthetic.main.activity_fallback_verification.*

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID

// VerifyLocationFallbackActivity lets the user request payout verification for a spot with a picture or a video
// when the device or location could not be verified; the request is then awaiting approval.

class VerifyLocationFallbackActivity() : AppCompatActivity(), Parcelable {

    /**
     * Rebuilds an instance from a parcel; only the spot is read back, matching what writeToParcel
     * writes.
     */
    constructor(parcel: Parcel) : this() {
        spot = parcel.readParcelable(Spot::class.java.classLoader)
    }

    private lateinit var location : LatLng
    private lateinit var auth : FirebaseAuth
    private var firebaseStore: FirebaseStorage? = null
    private var storageReference: StorageReference? = null
    private var spotMedia : SpotMedia? = null

    private var spot : Spot? = null
    private var picturePath : Uri? = null
    private var isVideo = false
    val fb = FirebaseHelper()

    /**
     * Request codes let onActivityResult tell a photo capture (101) from a video capture (102).
     */
    private val GET_CAMERA_REQUEST = 101
    private val GET_VIDEO_CAMERA_REQUEST = 102

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fallback_verification)
        auth = FirebaseAuth.getInstance()
        firebaseStore = FirebaseStorage.getInstance()
        storageReference = FirebaseStorage.getInstance().reference
        spot = intent.getParcelableExtra<Parcelable>("spot") as? Spot

        val latitude= intent.getDoubleExtra("latitude",0.0)
        val longitude= intent.getDoubleExtra("longitude",0.0)

        location = LatLng(latitude,longitude)
        handleListeners()
        setStyle()
    }

    private fun setStyle() {
        Log.d("DISPLAYCONTENT", "The url is " + picturePath)
        // Confirm stays disabled until a capture result arrives, because its click listener is
        // only attached in onActivityResult.
        verify_fallback_confirm_btn.isEnabled = false
    }
    /* onClickListeners get handleListeners() on create */

    private fun handleListeners() {
        // Tapping the preview restarts playback of the captured video.
        verify_fallback_video.setOnClickListener {
            verify_fallback_video.start()
        }

        this.verify_fallback_back_btn.setOnClickListener {
            finish()
        }

        this.verify_fallback_video_btn.setOnClickListener {
        launchVideoCamera()
        }

        this.verify_fallback_picture_btn.setOnClickListener {
        launchCamera()
        }
    }

    private fun launchCamera() {
        val intent = Intent(this,CameraXActivity::class.java)
        startActivityForResult(intent, GET_CAMERA_REQUEST)
    }

    private fun launchVideoCamera() {
        val intent = Intent(this,CameraXVideoActivity::class.java)
        startActivityForResult(intent, GET_VIDEO_CAMERA_REQUEST)
    }

    private fun addContentPicture() {
        val appUser = UserManager.getUser()
        // Nothing happens unless a signed-in user and a spot exist and a capture URI has been
        // stored.
        if (appUser != null && location != null && spot != null) {
            val user = appUser
            Log.d("TEST","1")
                this.picturePath?.let {
                Log.d("TEST", "2")
                var bitMap: Bitmap? = null
                try {
                    Log.d("RUNNING ACT", "3")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // To handle deprecation use
                        val source = ImageDecoder.createSource(contentResolver, it)
                        bitMap = ImageDecoder.decodeBitmap(source)
                    } else {
                        // Use older version
                        bitMap = MediaStore.Images.Media.getBitmap(contentResolver, it)
                    }
                    Log.d("RUNNING ACT", "" + bitMap)
                    Log.d("RUNNING ACT", "5")
                } catch (e: IOException) {
                    Log.d("RUNNING ACT", "4")
                    e.printStackTrace()
                    Toast.makeText(this, "The picture could not be read, please take it again", Toast.LENGTH_LONG).show()
                }
                // If decoding failed, bitMap is still null, so nothing is uploaded and the button
                // state is left as it was.
                if (bitMap != null) {
                    // 50 is the JPEG quality passed to compressBitmap, trading image size for
                    // detail.
                    val n = 50
                    val thumbnailData = compressBitmap(bitMap, n)
                    Log.d("TEST","3")

                    val thumbnailMetadata = storageMetadata { contentType = "application/octet-stream" }
                    val randomUniqueIdentifier = UUID.randomUUID().toString()

                    val storage = this.storageReference
                    // Files are grouped per spot account under a request folder, for example
                    // spot/<spotAccount>/request/<uuid>.png, and the same UUID is reused for the
                    // media entry and the chat message.
                    val fileRef = storage?.child("spot/" + this.spot!!.spotAccount + "/request/" + randomUniqueIdentifier + ".png")
                    var uploadTask: UploadTask? = null
                    if (fileRef != null) uploadTask = fileRef.putBytes(thumbnailData)
                    // Confirm is disabled and relabelled while the upload runs so a second tap
                    // cannot start a parallel upload; idleText keeps the original label for the
                    // failure branch.
                    this.verify_fallback_confirm_btn.isEnabled = false
                    val idleText = this.verify_fallback_confirm_btn.text
                    this.verify_fallback_confirm_btn.text = "Uploading"

                    val urlTask = uploadTask?.continueWithTask( { task ->
                        if (!task.isSuccessful) {
                            // Rethrowing makes the chained task fail, so the completion listener
                            // below sees an unsuccessful task instead of asking for a URL of a
                            // file that was never stored.
                            task.exception?.let {
                                throw it
                            }
                        }
                        // fileRef cannot be null here, because uploadTask only exists when fileRef
                        // was non-null.
                        fileRef!!.downloadUrl
                    })?.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            val downloadUrl = task.result
                            val messageUUID = UUID.randomUUID().toString()
                            // The media entry records the kind "image", the device ID from shared
                            // preferences, a timestamp in fractional seconds (1,500 ms gives 1.5)
                            // and the stored file's path.
                            var spotMedia = fileRef?.path?.let { it1 ->
                                SpotMedia(randomUniqueIdentifier, it1,"image",spot!!,user.person,
                                    WeNanoApp.sPrefs.deviceID,System.currentTimeMillis()/1000.0,
                                    LatLng(location.latitude,location.longitude),0,0.0,0,true,false, false)
                            }
                            fb.setMedia(spotMedia!!)
                            // The message is only built when both the spot account and the user's
                            // account ID are present; otherwise it stays null and both chat posts
                            // are skipped, while the payout request below still goes out.
                            var message = this.spot?.spotAccount?.let { it1 -> user.accountID?.let { it2 ->
                                SpotMessage(messageUUID, it1, it2,false,false,true,"Requests to be verified for payouts",false,
                                    true, "image", randomUniqueIdentifier,false,
                                    "",true,false, user.accountID,user.nickName,0.0,"","","",System.currentTimeMillis()/1000.toDouble(),
                                    false, false, false, "","","","",
                                )
                            } }
                            message?.let { it1 -> fb.addModchatMessage(it1) }
                            this.spot?.title?.let { it1 -> message?.let { it2 ->
                                fb.addModchatMessageAll(
                                    it2,
                                    it1
                                )
                            } }
                            // The popup is shown from this callback only while the activity is
                            // still alive, so no popup gets attached to a window that is closing.
                            fb.requestPayoutVerification(spot!!, LatLng(location.latitude,location.longitude),true,randomUniqueIdentifier, true,){
                                if (!isFinishing && !isDestroyed) showAlertPopup("Request Sent","Your request has been sent and are now awaiting approval","payoutRequestSent","Close")
                            }
                        } else {
                            // A failed upload or URL lookup re-enables Confirm so the user can
                            // retry, with its label back.
                            this.verify_fallback_confirm_btn.isEnabled = true
                            this.verify_fallback_confirm_btn.text = idleText
                        }
                    }?.addOnFailureListener{
                    }
                }
            }
        }
    }

    /**
     * Uploads the captured video in the same way as addContentPicture, but without decoding or
     * compressing it.
     */
    private fun addContentMovie() {
        val appUser = UserManager.getUser()
        if (appUser != null && location != null && spot != null ) {
            val user = appUser
            this.picturePath?.let {
                val thumbnailMetadata = storageMetadata { contentType = "application/octet-stream" }
                val randomUniqueIdentifier = UUID.randomUUID().toString()
                val storage = this.storageReference
                val fileRef = storage?.child("spot/" + this.spot!!.spotAccount + "/request/" + randomUniqueIdentifier + ".mp4")
                var uploadTask: UploadTask? = null
                // putFile streams the recorded file straight from its URI, so the video is stored
                // as it was recorded.
                if (fileRef != null) uploadTask = fileRef.putFile(it)
                this.verify_fallback_confirm_btn.isEnabled = false
                val idleText = this.verify_fallback_confirm_btn.text
                this.verify_fallback_confirm_btn.text = "Uploading"
                // Main storage upload happens here
                val urlTask = uploadTask?.continueWithTask( { task ->
                    if (!task.isSuccessful) {
                        task.exception?.let {
                            throw it
                        }
                    }
                    // Continue with the task to get the download URL
                    fileRef!!.downloadUrl
                })?.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val downloadUrl = task.result
                        val messageUUID = UUID.randomUUID().toString()
                        // The media kind here is "video" while the chat message below uses
                        // "movie".
                        var spotMedia = fileRef?.path?.let { it1 ->
                            SpotMedia(randomUniqueIdentifier, it1,"video",spot!!,user.person,
                                WeNanoApp.sPrefs.deviceID,System.currentTimeMillis()/1000.0,
                                LatLng(location.latitude,location.longitude),0,0.0,0,true,false, false)
                        }
                        fb.setMedia(spotMedia!!)
                        var message = this.spot?.spotAccount?.let { it1 -> user.accountID?.let {
                            SpotMessage(messageUUID, it1, it,false,false, true,
                                "Requesting payout and verification as fallback for not being able to verify device or location",false,true,
                                "movie", randomUniqueIdentifier,false,
                            "",true,false,
                            user.accountID,user.nickName,0.0,"","","",System.currentTimeMillis()/1000.toDouble(),
                                false, false, false, "","","","",
                            )
                        } }
                        message?.let { it1 -> fb.addModchatMessage(it1) }
                        this.spot?.title?.let { it1 -> message?.let { it2 -> fb.addModchatMessageAll(it2, it1
                        ) } }
                        fb.requestPayoutVerification(spot!!, LatLng(location.latitude,location.longitude),true,randomUniqueIdentifier,true){
                            if (!isFinishing && !isDestroyed) showAlertPopup("Request Sent","Your request has been sent and are now awaiting approval","payoutRequestSent","Close")
                        }
                    } else {
                        // The failure branch restores the label and re-enables Confirm so the user
                        // can try the upload again.
                        this.verify_fallback_confirm_btn.isEnabled = true
                        this.verify_fallback_confirm_btn.text = idleText
                    }
                }?.addOnFailureListener{
                }
            }
        }
    }

    /**
     * Only RESULT_OK is handled; cancelling the camera keeps any earlier capture, its preview and
     * its Confirm binding.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("RUNNING ACT","MESSAGE")
        if (resultCode == AppCompatActivity.RESULT_OK) {
            if( requestCode == GET_CAMERA_REQUEST) {
                // The camera activities return the file location in the "path" extra; if it is
                // missing, the current state stays unchanged.
                val picturePath = data?.getStringExtra("path")
                Log.d("PICTUREPATH", picturePath?: "No Path")
                picturePath?.let {
                    this.picturePath = Uri.parse(picturePath)
                    // A newer capture replaces the stored URI and shows only its own preview, so
                    // Confirm always uploads the latest capture.
                    this.isVideo = false
                    this.verify_fallback_picture.visibility = View.VISIBLE
                    this.verify_fallback_video.visibility = View.INVISIBLE
                    this.verify_fallback_picture.setImageURI(this.picturePath)
                    this.verify_fallback_confirm_btn.isEnabled = true
                    // Setting the listener again replaces the previous one, so Confirm runs the
                    // upload that matches the latest kind of capture.
                    this.verify_fallback_confirm_btn.setOnClickListener {
                        addContentPicture()
                    }
                }
            } else if (requestCode == GET_VIDEO_CAMERA_REQUEST) {
                val picturePath = data?.getStringExtra("path")
                Log.d("PICTUREPATH", picturePath?: "No Path")
                picturePath?.let {
                    this.picturePath = Uri.parse(picturePath)
                    this.isVideo = true
                    this.verify_fallback_picture.visibility = View.INVISIBLE
                    this.verify_fallback_video.visibility = View.VISIBLE
                    configureVideoView()
                    this.verify_fallback_confirm_btn.isEnabled = true
                    this.verify_fallback_confirm_btn.setOnClickListener {
                        addContentMovie()
                    }
                }
            }
        } else {
            Log.d("ACTRESULT", "FAILED")
        }
    }

    /**
     * Plays the captured file in the preview right away, using the URI string as the video path.
     */
    private fun configureVideoView() {
        Log.d("VIDEOURL", picturePath.toString())
        Log.d("NEWVIDEOURL", Uri.fromFile(File(picturePath.toString())).toString())

        verify_fallback_video.setVideoPath(picturePath.toString())
        verify_fallback_video.start()
    }

    /**
     * Shows a centred popup with a title, a text and one button, and dims the screen behind it;
     * nothing is shown when no user is signed in.
     */
    fun showAlertPopup(header: String, message: String, tag: String, btnTitle: String){
        if(UserManager.getUser() != null) {
            val root = window.decorView.rootView as ViewGroup
            applyDim(root, 0.5f)
            // The popup is 85% of the screen width, for example 918 px on a 1080 px display, and
            // as tall as its content.
            val modifier = 0.85
            val popupView = layoutInflater.inflate(R.layout.popup_alert, null)

            // create the popup window
            val popupWindow = PopupWindow(popupView)

            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val height = displayMetrics.heightPixels
            popupWindow.width = (displayMetrics.widthPixels * modifier).toInt()

            popupView.findViewById<TextView>(R.id.popupalert_header).text = header
            popupView.findViewById<TextView>(R.id.popupalert_description).text = message
            popupView.findViewById<Button>(R.id.popupalert_mainbtn).text = btnTitle


            // With the "payoutRequestSent" tag the button also finishes the activity, because the
            // request has been submitted; any other tag only dismisses the popup.
            when(tag){
                "payoutRequestSent" -> {
                    popupView.findViewById<Button>(R.id.popupalert_mainbtn).setOnClickListener {
                        popupWindow.dismiss()
                        finish()
                    }
                }
                else -> {
                    popupView.findViewById<Button>(R.id.popupalert_mainbtn).setOnClickListener {
                        popupWindow.dismiss()
                    }
                }
            }

            // remove the dim when the popup window is dismissed
            popupWindow.setOnDismissListener {
                clearDim(root)
            }

            // Being focusable and touchable from outside lets a tap outside dismiss the popup,
            // which also triggers the dismiss listener that clears the dim.
            popupWindow.isOutsideTouchable = true
            popupWindow.isFocusable = true


            // A transparent background lets the inflated layout draw its own shape, and the
            // elevation adds a shadow on API 21 and later.
            popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            if (Build.VERSION.SDK_INT >= 21) {
                popupWindow.elevation = 10.0f
            }

            // Slide transitions for entering and leaving need API 23 or later, so older devices
            // show the popup without them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                popupWindow.enterTransition = Slide(Gravity.TOP)
                popupWindow.exitTransition = Slide(Gravity.RIGHT)
            }
            popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
            TransitionManager.beginDelayedTransition(verify_fallback_activity)
            popupWindow.showAtLocation(
                verify_fallback_activity,
                Gravity.CENTER,
                0,
                0
            )
        }
    }

    /**
     * Dims the view by adding a black drawable to its overlay; with dimAmount 0.5 the alpha is
     * (255 * 0.5).toInt() = 127.
     */
    fun applyDim(
        parent: ViewGroup,
        dimAmount: Float
    ) {
        val dim = ColorDrawable(Color.BLACK)
        // The bounds come from the parent's size at call time, so the dim covers the view as it is
        // laid out at that moment.
        dim.setBounds(0, 0, parent.width, parent.height)
        dim.alpha = (255 * dimAmount).toInt()
        val overlay: ViewGroupOverlay = parent.getOverlay()
        overlay.add(dim)
    }

    /**
     * clear removes every drawable from the overlay, not only the one added by applyDim.
     */
    fun clearDim(parent: ViewGroup){
        val overlay: ViewGroupOverlay = parent.getOverlay()
        overlay.clear()
    }

    /**
     * Encodes the bitmap as JPEG at quality n (0 to 100) into memory and returns the bytes.
     */
    private fun compressBitmap(bitMap: Bitmap, n: Int): ByteArray {
        var outputStream = ByteArrayOutputStream()
        var thumbnail = bitMap
        thumbnail.compress(Bitmap.CompressFormat.JPEG, n, outputStream)
        return  outputStream.toByteArray();
    };

    /**
     * Only the spot is written, so a parcelled copy holds the spot and none of the capture or
     * upload state.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(spot, flags)
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android needs a static CREATOR for Parcelable classes; it builds each instance through the
     * parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<VerifyLocationFallbackActivity> {
        override fun createFromParcel(parcel: Parcel): VerifyLocationFallbackActivity {
            return VerifyLocationFallbackActivity(parcel)
        }

        /**
         * Returns an array filled with nulls, as the Parcelable.Creator contract requires.
         */
        override fun newArray(size: Int): Array<VerifyLocationFallbackActivity?> {
            return arrayOfNulls(size)
        }
    }
}
