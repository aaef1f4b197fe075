/*
 * An Android screen for picking or capturing one picture or video, previewing it and posting it to
 * a Spot. onCreate reads the spot, the optional charity and a location from the launching Intent.
 * The picture and video buttons open a Library-or-Camera popup, which starts a gallery chooser or
 * a camera activity. onActivityResult stores the chosen Uri in picturePath, switches the preview
 * and binds the share button to addContentPicture or addContentMovie. Each upload goes to Firebase
 * Storage, fetches the download URL, then writes a SpotMedia record and a SpotMessage through
 * FirebaseHelper and shows a popup whose button closes the screen.
 */
package com.obneren.WeNanoLight

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import android.transition.Slide
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroupOverlay
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.transition.TransitionManager

import com.google.android.libraries.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.google.firebase.storage.ktx.storageMetadata
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Models.Charity
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.UserManager

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Implements Parcelable by writing and reading only spot and charity. Android creates activities
 * through the no-argument primary constructor, and the Parcel constructor delegates to it.
 */
class ShareContentActivity() : AppCompatActivity(), Parcelable {

    /**
     * Helper that stores the media record and the chat messages once a storage upload has produced
     * its download URL.
     */
    private val fb = FirebaseHelper()

    /**
     * Request codes that onActivityResult matches to tell which launched activity has returned, so
     * the four values must stay distinct.
     */
    private val GET_CAMERA_REQUEST = 101
    private val GET_VIDEO_CAMERA_REQUEST = 102
    private val PICK_IMAGE_REQUEST = 71
    private val PICK_VIDEO_REQUEST = 72
    /**
     * Uri of the currently selected picture or video, shared by both upload paths and by
     * configureVideoView. It stays null until a selection succeeds, and while it is null the share
     * actions do nothing.
     */
    private var picturePath: Uri? = null
    /**
     * camPath and libPath record the source of the current selection. Each result sets one of them
     * and clears the other.
     */
    private var camPath: Uri? = null
    private var libPath: Uri? = null
    /**
     * Root of the default storage bucket, from which the upload paths are built. If it is null, no
     * upload task is created and the whole chain that follows is skipped.
     */
    private var storageReference: StorageReference? = null
    private var firebaseStore: FirebaseStorage? = null
    private var auth: FirebaseAuth? = null
    private var spot: Spot? = null
    private var charity: Charity? = null
    /**
     * Assigned in onCreate from the Intent extras, before any upload path can read it.
     */
    private lateinit var location: LatLng
    private var isVideo = false
    /**
     * Video duration in milliseconds, written by the VideoView prepared listener and checked
     * against 20000 in addContentMovie. It keeps its previous value, 0 at first, until the player
     * has prepared the newly chosen video.
     */
    private var length = 0

    /**
     * Reads spot and then charity, the same order in which writeToParcel writes them; reading them
     * in a different order would hand each value to the wrong field.
     */
    constructor(parcel: Parcel) : this() {
        spot = parcel.readParcelable(Spot::class.java.classLoader)
        charity = parcel.readParcelable(Charity::class.java.classLoader)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sharecontent)

        auth = FirebaseAuth.getInstance()
        firebaseStore = FirebaseStorage.getInstance()
        storageReference = FirebaseStorage.getInstance().reference
        // The safe cast yields null when the extra is missing or has another type. With a null
        // spot both upload methods do nothing, while charity only changes the texts set in
        // setStyle.
        spot = intent.getParcelableExtra<Parcelable>("spot") as? Spot
        charity = intent.getParcelableExtra<Parcelable>("charity") as? Charity
        // A missing coordinate defaults to 0.0, so a launch with neither extra gives a location of
        // (0.0, 0.0).
        val latitude = intent.getDoubleExtra("latitude", 0.0)
        val longitude = intent.getDoubleExtra("longitude", 0.0)
        location = LatLng(latitude, longitude)
        //Set the appropriate info according to charity or spot

        handleListeners()
        // Runs after the listeners are wired; it disables the share button, which only
        // onActivityResult enables again once media has been picked.
        setStyle()
    }

    /**
     * Sets the screen texts depending on whether a charity was passed in, and starts with sharing
     * disabled because nothing has been selected yet.
     */
    private fun setStyle() {

        Log.d("SHARECONTENT", "The url is ${picturePath}")
        findViewById<Button>(R.id.sharecontent_share_btn).isEnabled = false

        if (charity != null) {
            findViewById<TextView>(R.id.sharecontent_header).setText("Charity Media Update")
            findViewById<TextView>(R.id.sharecontent_intro).setText("Share an update for this charity including a picture or video now. Optionally some text with it as well!")
        } else {
            findViewById<TextView>(R.id.sharecontent_header).setText("Share Content")
            findViewById<TextView>(R.id.sharecontent_intro).setText("Share a video or image to this Spot, optionally add some text with it")
        }
    }


    /**
     * Wires the static controls. The share button is left out here because its click action
     * depends on the media type and is bound later in onActivityResult.
     */
    private fun handleListeners() {

        // Tapping the preview starts playback again, for example after the clip has finished.
        findViewById<VideoView>(R.id.sharecontent_video).setOnClickListener {
            findViewById<VideoView>(R.id.sharecontent_video).start()
        }
        // Fires after configureVideoView sets a new path, so length always reflects the video
        // prepared most recently.
        findViewById<VideoView>(R.id.sharecontent_video).setOnPreparedListener {
            length = it.duration

            Log.d("LENGHT", "$length")
        }

        findViewById<Button>(R.id.sharecontent_back_btn).setOnClickListener {
            //Back
            finish()
        }

        // true selects video mode, so the popup leads to the video gallery or the video camera;
        // the picture button below passes false.
        findViewById<TextView>(R.id.sharecontent_video_btn).setOnClickListener {
            selectSourceTypePopup(true)
        }

        findViewById<TextView>(R.id.sharecontent_picture_btn).setOnClickListener {
            selectSourceTypePopup(false)
        }
    }


    /**
     * The camera activity is expected to return its saved file as a "path" string extra, which
     * onActivityResult parses into a Uri.
     */
    private fun launchCamera() {
        val intent =
            Intent(this, com.obneren.WeNanoLight.CameraXActivity::class.java)
        startActivityForResult(intent, GET_CAMERA_REQUEST)
    }

    /**
     * Like launchCamera, but its result arrives under GET_VIDEO_CAMERA_REQUEST and is treated as a
     * video.
     */
    private fun launchVideoCamera() {
        val intent = Intent(this, CameraXVideoActivity::class.java)
        startActivityForResult(intent, GET_VIDEO_CAMERA_REQUEST)
    }


    /**
     * Uploads the selected picture. It needs a signed-in user, a spot and a picturePath; if any is
     * missing, nothing happens. The picture is decoded to a Bitmap, re-encoded as JPEG and
     * uploaded as bytes. After the upload succeeds, the download URL is requested, and only then
     * are the media record and the messages written.
     */
    private fun addContentPicture() {
        UserManager.getUser()?.let { user ->
            location?.let { loc ->
                spot?.let { currentSpot ->
                    Log.d("TEST", "1")
                    picturePath?.let { path ->
                        var uploadTask: UploadTask? = null

                        Log.d("TEST", "2")
                        var bmp: Bitmap? = null
                        try {
                            Log.d("RUNNING ACT", "3")
                            when {
                                // ImageDecoder exists from API 28; older devices fall back to
                                // MediaStore.Images.Media.getBitmap on the same content Uri.
                                Build.VERSION.SDK_INT >= 28 -> {
                                    val source = ImageDecoder.createSource(
                                        this.contentResolver,
                                        path
                                    )
                                    bmp = ImageDecoder.decodeBitmap(source)

                                }
                                else -> {
                                    bmp = MediaStore.Images.Media.getBitmap(
                                        this.contentResolver,
                                        path
                                    )
                                }
                            }
                            Log.d("RUNNING ACT", "$bmp")
                            Log.d("RUNNING ACT", "5")
                        } catch (e: IOException) {
                            Log.d("RUNNING ACT", "4")

                            e.printStackTrace()
                            showAlertPopup(
                                "Picture Error",
                                "This picture could not be read, please pick another picture",
                                "alert",
                                "Close"
                            )
                        }
                        // JPEG quality 50 trades image detail for a smaller upload.
                        bmp?.let { map ->
                            val byteArray: ByteArray = compressBitmap(map, 50)
                            Log.d("TEST", "3")
                            val metadata = storageMetadata {
                                contentType = "application/octet-stream"
                            }
                            // The same UUID names the storage object, identifies the SpotMedia
                            // record and is placed in the SpotMessage as its attachment reference.
                            val fileName: String = UUID.randomUUID().toString()
                            var spot_charityRef: StorageReference? = null
                            // For a spotAccount of "abc", this resolves to
                            // "spot/abc/charity/<uuid>.png" under the bucket root.
                            spot_charityRef =
                                storageReference?.child("spot/${currentSpot.spotAccount}/charity/${fileName}.png")
                            if (spot_charityRef != null) {
                                uploadTask = spot_charityRef.putBytes(byteArray)
                            }

                            // The current title is kept so it can be restored if the upload fails.
                            // Disabling the button stops a second tap from starting a duplicate
                            // upload.
                            val shareBtnTitle = findViewById<Button>(R.id.sharecontent_share_btn).text
                            findViewById<Button>(R.id.sharecontent_share_btn).isEnabled = false
                            findViewById<Button>(R.id.sharecontent_share_btn).setText("Uploading")

                            // continueWithTask rethrows the upload error, so a failed upload fails
                            // the chained task. Otherwise it asks for the download URL, and the
                            // complete listener sees whichever outcome came last.
                            val urlTask =
                                uploadTask?.continueWithTask { task ->
                                    if (!task.isSuccessful) {
                                        task.exception?.let {
                                            throw it
                                        }
                                    }
                                    spot_charityRef?.downloadUrl
                                }?.addOnCompleteListener { task ->
                                    if (task.isSuccessful) {
                                        val downloadUri = task.result
                                        // A second UUID identifies the chat message, separate from
                                        // the media file name.
                                        val fileName2 = UUID.randomUUID().toString()
                                        val description =
                                            findViewById<EditText>(R.id.sharecontent_description_et).text.toString()
                                        val chatMessage = description


                                        // Timestamps are seconds held as a Double; for example,
                                        // 1700000000123 ms becomes 1700000000.123.
                                        val spotMedia = SpotMedia(
                                            fileName,
                                            spot_charityRef!!.path,
                                            "image",
                                            currentSpot,
                                            user.person,
                                            WeNanoApp.sPrefs.deviceID,
                                            System.currentTimeMillis() / 1000.0,
                                            LatLng(loc.latitude, loc.longitude),
                                            0,
                                            0.0,
                                            0,
                                            true,
                                            true,
                                            false,
                                            description
                                        )
                                        fb.setMedia(spotMedia)

                                        var chatContent = chatMessage

                                        // An empty description is replaced with a fixed text in
                                        // the chat message only; SpotMedia still stores the empty
                                        // description.
                                        if (chatMessage == "") {
                                            chatContent = "The charity posted a picture update!"
                                        }

                                        // Built from the current user and spot, with "image" as
                                        // the attachment type and fileName linking the message to
                                        // the uploaded media.
                                        val spotMessage = SpotMessage(
                                            fileName2,
                                            currentSpot.spotAccount,
                                            user.accountID,
                                            false,
                                            false,
                                            true,
                                            chatContent,
                                            false,
                                            true,
                                            "image",
                                            fileName,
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
                                            false,
                                            "",
                                            "",
                                            "",
                                            ""
                                        )

                                        // The same message is written twice: once through
                                        // addSpotMessage, and once through addSpotMessageAll
                                        // together with the spot title.
                                        fb.addSpotMessage(spotMessage)

                                        fb.addSpotMessageAll(spotMessage, currentSpot.title)

                                        // The empty tag makes the popup button dismiss the popup
                                        // and finish the activity.
                                        showAlertPopup(
                                            "Update Posted",
                                            "Picture update posted to charity!",
                                            "", "Close"
                                        )

                                    } else {
                                        // On failure the button is re-enabled with its original
                                        // title, so the user can retry with the same selection.
                                        findViewById<Button>(R.id.sharecontent_share_btn).isEnabled =
                                            true
                                        findViewById<Button>(R.id.sharecontent_share_btn).setText(shareBtnTitle)
                                        showAlertPopup(
                                            "Upload Error",
                                            "Your picture could not be posted, please try again",
                                            "alert",
                                            "Close"
                                        )
                                    }
                                }?.addOnFailureListener {
                                    // Failures are handled in the unsuccessful branch above
                                }

                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the clip length before uploading. length is in milliseconds, so 25300 shows the error
     * while 19800 goes on to addVideoToFirebase. Nothing happens while picturePath is null.
     */
    private fun addContentMovie() {

        picturePath?.let { path ->

            if (length > 20000) {
                showAlertPopup(
                    "Video Error",
                    "This video is above 20 seconds, please trim it, or pick a shorter video",
                    "alert",
                    "Close"
                )
            } else {
                //HERE TRIGGER VIDEO ADDING
                addVideoToFirebase(savedUri = path)
            }
        }
    }


    /**
     * Uploads the video file at savedUri directly with putFile, without re-encoding. It follows
     * the same chain as the picture path: upload, then the download URL, then the media record and
     * the two message writes. It requires the same user, spot and storage root.
     */
    fun addVideoToFirebase(savedUri: Uri) {
        UserManager.getUser()?.let { user ->
            location?.let { loc ->
                spot?.let { currentSpot ->

                    val fileName = UUID.randomUUID().toString()
                    var uploadTask: UploadTask? = null
                    var spot_charityRefVideo: StorageReference? = null
                    spot_charityRefVideo =
                        storageReference?.child("spot/${currentSpot.spotAccount}/charity/${fileName}.mp4")
                    if (spot_charityRefVideo != null) {
                        uploadTask = spot_charityRefVideo.putFile(savedUri)
                    }

                    // The button is disabled while uploading and restored in the failure branch
                    // below.
                    val shareBtnTitle = findViewById<Button>(R.id.sharecontent_share_btn).text
                    findViewById<Button>(R.id.sharecontent_share_btn).isEnabled = false
                    findViewById<Button>(R.id.sharecontent_share_btn).setText("Uploading")

                    val urlTask =
                        uploadTask?.continueWithTask { task ->
                            if (!task.isSuccessful) {
                                task.exception?.let {
                                    throw it
                                }
                            }
                            spot_charityRefVideo?.downloadUrl
                        }?.addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                val downloadUri = task.result
                                val fileName2 = UUID.randomUUID().toString()
                                val description =
                                    findViewById<EditText>(R.id.sharecontent_description_et).text.toString()
                                val chatMessage = description

                                // The media type here is "video", while the matching SpotMessage
                                // below uses "movie" as its attachment type.
                                val spotMedia = SpotMedia(
                                    fileName,
                                    spot_charityRefVideo!!.path,
                                    "video",
                                    currentSpot,
                                    user.person,
                                    WeNanoApp.sPrefs.deviceID,
                                    System.currentTimeMillis() / 1000.0,
                                    LatLng(loc.latitude, loc.longitude),
                                    0,
                                    0.0,
                                    0,
                                    true,
                                    true,
                                    false,
                                    description
                                )
                                fb.setMedia(spotMedia)

                                var chatContent = chatMessage

                                // An empty description is replaced with a fixed video text for the
                                // chat message only.
                                if (chatMessage == "") {
                                    chatContent = "The charity posted a video update!"
                                }

                                val spotMessage = SpotMessage(
                                    fileName2,
                                    currentSpot.spotAccount,
                                    user.accountID,
                                    false,
                                    false,
                                    true,
                                    chatContent,
                                    false,
                                    true,
                                    "movie",
                                    fileName,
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
                                    false,
                                    "",
                                    "",
                                    "",
                                    ""
                                )

                                // Written both to the spot and through addSpotMessageAll with the
                                // spot title, as in the picture path.
                                fb.addSpotMessage(spotMessage)

                                fb.addSpotMessageAll(spotMessage, currentSpot.title)

                                // The empty tag means that closing this popup also finishes the
                                // activity.
                                showAlertPopup(
                                    "Content Shared",
                                    "Your content has been shared",
                                    "",
                                    "Close"
                                )
                            } else {
                                // Restores the button so the same video can be sent again.
                                findViewById<Button>(R.id.sharecontent_share_btn).isEnabled = true
                                findViewById<Button>(R.id.sharecontent_share_btn).setText(shareBtnTitle)
                                showAlertPopup(
                                    "Upload Error",
                                    "Your video could not be posted, please try again",
                                    "alert",
                                    "Close"
                                )
                            }
                        }?.addOnFailureListener {
                            // Failures are handled in the unsuccessful branch above
                        }
                }
            }
        }
    }


    /**
     * Creates a new empty file in the app-specific Movies directory, named from a timestamp prefix
     * plus random characters that createTempFile adds. If getExternalFilesDir returns null,
     * createTempFile falls back to the system temporary directory. IO errors are passed on to the
     * caller.
     */
    @Throws(IOException::class)
    fun createVideoFile(context: Context): File {
// Create a video file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        return File.createTempFile(
            "JPEG_${timeStamp}_", /* prefix */
            ".mp4", /* suffix */
            storageDir /* directory */
            )
    }

    private fun launchGalleryPic() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST)
    }

    private fun launchGalleryVid() {
        val intent = Intent()
        intent.type = "video/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_VIDEO_REQUEST)
    }

    /**
     * Any result other than RESULT_OK, including a cancel, returns early and leaves the previous
     * selection and share binding as they were. The camera results carry a "path" string extra,
     * and the gallery results carry a Uri in data.data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("RUNNING ACT", "MESSAGE")

        if (resultCode != Activity.RESULT_OK) {
            Log.d("ACTRESULT", "FAILED")
            return
        } else {
            // Each successful branch sets picturePath and isVideo, switches the visible preview
            // and rebinds the share button, so the button always matches the media type chosen
            // last.
            if (requestCode == GET_CAMERA_REQUEST) {
                val path = data?.getStringExtra("path")
                Log.d("PICTUREPATH", path ?: "No Path")
                if (path != null) {
                    libPath = null
                    camPath = Uri.parse(path)
                    picturePath = Uri.parse(path)

                    isVideo = false
                    findViewById<ImageView>(R.id.sharecontent_picture).setVisibility(View.VISIBLE)
                    findViewById<VideoView>(R.id.sharecontent_video).setVisibility(View.INVISIBLE)
                    findViewById<ImageView>(R.id.sharecontent_picture).setImageURI(picturePath)

                    // setOnClickListener replaces the earlier listener, so switching from a video
                    // to a picture stops the button from calling addContentMovie.
                    findViewById<Button>(R.id.sharecontent_share_btn).isEnabled = true
                    findViewById<Button>(R.id.sharecontent_share_btn).setOnClickListener {

                        addContentPicture()
                    }
                }
            } else if (requestCode == GET_VIDEO_CAMERA_REQUEST) {
                val path = data?.getStringExtra("path")
                Log.d("VIDEOPATHCAM", path ?: "No Path")
                if (path != null) {
                    libPath = null
                    camPath = Uri.parse(path)
                    picturePath = Uri.parse(path)
                    isVideo = true

                    findViewById<ImageView>(R.id.sharecontent_picture).setVisibility(View.INVISIBLE)
                    findViewById<VideoView>(R.id.sharecontent_video).setVisibility(View.VISIBLE)

                    // Loads the new video into the preview; its prepared callback updates length,
                    // which addContentMovie checks later.
                    configureVideoView()

                    findViewById<Button>(R.id.sharecontent_share_btn).isEnabled = true
                    findViewById<Button>(R.id.sharecontent_share_btn).setOnClickListener {

                        addContentMovie()
                    }
                }
            } else if (requestCode == PICK_IMAGE_REQUEST) {
                Log.d("PICKEDIMAGE", "$data")

                // An OK result without a Uri leaves the earlier state untouched.
                if (data == null || data.data == null) {
                    return
                } else {
                    val path: Uri? = data.data
                    Log.d("PICTUREPATH", path.toString())
                    if (path != null) {
                        libPath = path
                        camPath = null
                        picturePath = path
                        isVideo = false

                        findViewById<ImageView>(R.id.sharecontent_picture).setVisibility(View.VISIBLE)
                        findViewById<VideoView>(R.id.sharecontent_video).setVisibility(View.INVISIBLE)
                        findViewById<ImageView>(R.id.sharecontent_picture).setImageURI(picturePath)

                        findViewById<Button>(R.id.sharecontent_share_btn).isEnabled = true
                        findViewById<Button>(R.id.sharecontent_share_btn).setOnClickListener {
                            addContentPicture()
                        }
                    }
                }
            } else if (requestCode == PICK_VIDEO_REQUEST) {

                Log.d("PICKEDVIDEO", "$data")
                // As with images, an OK result without a Uri is ignored.
                if (data == null || data.data == null) {
                    return
                } else {
                    val path: Uri? = data.data
                    Log.d("VIDEOPATHLIB", path.toString())
                    if (path != null) {
                        libPath = path
                        camPath = null
                        picturePath = path
                        isVideo = true

                        findViewById<ImageView>(R.id.sharecontent_picture).setVisibility(View.INVISIBLE)
                        findViewById<VideoView>(R.id.sharecontent_video).setVisibility(View.VISIBLE)

                        configureVideoView()

                        findViewById<Button>(R.id.sharecontent_share_btn).isEnabled = true
                        findViewById<Button>(R.id.sharecontent_share_btn).setOnClickListener {

                            addContentMovie()
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives the VideoView the string form of picturePath and starts playback at once. Preparing
     * the video triggers the listener that records its duration.
     */
    private fun configureVideoView() {

        Log.d("VIDEOURL", "$picturePath")
        var url = Uri.fromFile(File("$picturePath"))
        Log.d("NEWVIDEOURL", url.toString())
        findViewById<VideoView>(R.id.sharecontent_video).setVideoPath("$picturePath")
        findViewById<VideoView>(R.id.sharecontent_video).start()

    }

    /**
     * Shows a centred popup that reuses the confirm layout. Its confirm button is relabelled
     * Library and its cancel button Camera, and videoMode picks the video or picture variant of
     * each action.
     */
    fun selectSourceTypePopup(videoMode: Boolean) {
        val viewGroup: ViewGroup =
            this.window.decorView.rootView as ViewGroup
        // The dim goes on before the popup is shown and is removed by the dismiss listener, so
        // every way of closing the popup clears it.
        applyDim(viewGroup, 0.5f)
        val layoutInflater =
            this.layoutInflater as LayoutInflater
        val inflatedLayout: View =
            layoutInflater.inflate(R.layout.popup_confirm, null)
        val popupWindow = PopupWindow(inflatedLayout)

        val displayMetrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels
        // The popup takes 85% of the screen width; a 1080 px wide display gives 918 px.
        popupWindow.width = (width * 0.85).toInt()

        popupWindow.setOnDismissListener { clearDim(viewGroup) }

        inflatedLayout.findViewById<TextView>(R.id.confirmpopup_description)
            .setText("Do you want to use library or camera? Video can be max 20 seconds")
        inflatedLayout.findViewById<TextView>(R.id.confirmpopup_header)
            .setText("Library or Camera?")
        inflatedLayout.findViewById<Button>(R.id.confirmpopup_confirm_btn).setText("Library")
        inflatedLayout.findViewById<Button>(R.id.confirmpopup_cancel_btn).setText("Camera")
        inflatedLayout.findViewById<Button>(R.id.confirmpopup_cancel_btn)
            .setBackground(this.resources.getDrawable(R.drawable.standard_button, null))
        inflatedLayout.findViewById<Button>(R.id.confirmpopup_confirm_btn).setOnClickListener {
            popupWindow.dismiss()
            if (videoMode) {
                launchGalleryVid()
            } else {
                launchGalleryPic()
            }
            popupWindow.dismiss()
        }
        inflatedLayout.findViewById<Button>(R.id.confirmpopup_cancel_btn).setOnClickListener {
            if (videoMode) {
                launchVideoCamera()
            } else {
                launchCamera()
            }
            popupWindow.dismiss()
        }
        // Focusable and touchable outside, so a tap outside dismisses the popup and the dismiss
        // listener then clears the dim.
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Elevation needs API 21, and the enter and exit transitions need API 23.
        if (Build.VERSION.SDK_INT >= 21) {
            popupWindow.elevation = 10.0f
        }
        if (Build.VERSION.SDK_INT >= 23) {
            popupWindow.enterTransition = Slide(Gravity.TOP)
            popupWindow.exitTransition = Slide(Gravity.RIGHT)
        }
        // Animates pending layout changes in the root ConstraintLayout while the popup appears.
        TransitionManager.beginDelayedTransition(this.findViewById(R.id.activity_sharecontent) as ConstraintLayout)

        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.showAtLocation(
            this.findViewById(R.id.activity_sharecontent) as ConstraintLayout, Gravity.CENTER, 0, 0
        )
    }


    /**
     * Shows a centred message popup only while a user is signed in; otherwise nothing is shown,
     * and nothing finishes the screen. With the tag "alert" the button only dismisses the popup;
     * any other tag also finishes the activity.
     */
    fun showAlertPopup(header: String, message: String, tag: String, btnTitle: String) {
        if (UserManager.getUser() != null) {

            val viewGroup: ViewGroup =
                this.window.decorView.rootView as ViewGroup
            applyDim(viewGroup, 0.5f)
            val layoutInflater =
                this.layoutInflater as LayoutInflater
            val inflatedLayout: View =
                layoutInflater.inflate(R.layout.popup_alert, null)
            val popupWindow = PopupWindow(inflatedLayout)

            val displayMetrics = DisplayMetrics()
            this.windowManager.defaultDisplay.getMetrics(displayMetrics)
            val height = displayMetrics.heightPixels
            val width = displayMetrics.widthPixels
            popupWindow.width = (width * 0.85).toInt()

            inflatedLayout.findViewById<TextView>(R.id.popupalert_header).setText(header)
            inflatedLayout.findViewById<TextView>(R.id.popupalert_description).setText(message)
            inflatedLayout.findViewById<Button>(R.id.popupalert_mainbtn).setText(btnTitle)

            // Only the exact tag "alert" keeps the screen open; the success popups pass an empty
            // tag.
            if (tag == "alert") {
                inflatedLayout.findViewById<Button>(R.id.popupalert_mainbtn).setOnClickListener {
                    popupWindow.dismiss()
                }
            } else {
                inflatedLayout.findViewById<Button>(R.id.popupalert_mainbtn).setOnClickListener {
                    popupWindow.dismiss()
                    this.finish()
                }
            }
            // Clears the dim however the popup closes, whether by its button or by a tap outside.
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
            TransitionManager.beginDelayedTransition(this.findViewById(R.id.activity_sharecontent) as ConstraintLayout)

            popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
            popupWindow.showAtLocation(
                this.findViewById(R.id.activity_sharecontent) as ConstraintLayout,
                Gravity.CENTER,
                0,
                0
            )
        }
    }

    /**
     * Draws a black rectangle over the parent through its overlay, sized to the parent's current
     * width and height. dimAmount 0.5 gives alpha (255 * 0.5).toInt() = 127.
     */
    fun applyDim(parent: ViewGroup, dimAmount: Float) {
        val dim = ColorDrawable(Color.BLACK)
        dim.setBounds(0, 0, parent.width, parent.height)
        dim.alpha = (255 * dimAmount).toInt()
        val overlay: ViewGroupOverlay = parent.overlay
        overlay.add(dim)
    }

    /**
     * Clears every drawable in the overlay, not only the one applyDim added, so stacked dims all
     * disappear at once.
     */
    fun clearDim(parent: ViewGroup) {
        val overlay: ViewGroupOverlay = parent.overlay
        overlay.clear()
    }

    /**
     * Encodes the bitmap as JPEG at the given quality, from 0 to 100, into memory and returns the
     * bytes for putBytes.
     */
    private fun compressBitmap(selectedImage: Bitmap, quality: Int): ByteArray {
        val baos = ByteArrayOutputStream()
        selectedImage.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        return baos.toByteArray()
    }

    /**
     * Writes spot and then charity; the Parcel constructor must read them back in the same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(spot, flags)
        parcel.writeParcelable(charity, flags)
    }

    /**
     * 0 signals that the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The Parcelable creator that Android looks up by the name CREATOR; createFromParcel delegates
     * to the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<ShareContentActivity> {
        override fun createFromParcel(parcel: Parcel): ShareContentActivity {
            return ShareContentActivity(parcel)
        }

        /**
         * Returns an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<ShareContentActivity?> {
            return arrayOfNulls(size)
        }
    }


}
