/*
 * Shows a picture or video chosen for a Spot and, when confirmed, uploads it to Firebase Storage
 * and records it. onCreate reads the spot, any existing media, the coordinates, the media kind and
 * the content URI from the intent, then wires the buttons. setStyle then picks the image view or
 * the video view and, only when no existing media was passed in, binds confirm to the picture or
 * movie upload. Both uploads store the content under spot/<spotAccount>/<random id> and chain a
 * download-URL request onto the upload. On success they build a SpotMessage and a SpotMedia that
 * share that id, and route them by the spot's moderateContent flag.
 */
package com.obneren.WeNanoLight

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.libraries.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.google.firebase.storage.ktx.storage
import com.google.firebase.storage.ktx.storageMetadata
import com.squareup.picasso.Picasso
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.UserManager
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID

/**
 * The activity is also Parcelable: writeToParcel and the Parcel constructor carry only spot and
 * spotMedia, in that order.
 */
class DisplayContentActivity() : AppCompatActivity(), Parcelable{

    /**
     * Helper that receives the media record and the chat messages once an upload has succeeded.
     */
    private val fb = FirebaseHelper()
    /**
     * Null means the screen is adding new content, so setStyle binds the confirm button to an
     * upload. Non-null means existing media is being shown, so the video URI is resolved through
     * Storage instead of played directly.
     */
    private var spotMedia: SpotMedia? = null
    private var spot: Spot? = null

    /**
     * Set in onCreate from the "uri" extra. It is the local content to upload, or a Storage path
     * when existing media is shown.
     */
    private lateinit var url: Uri
    /**
     * Built from the latitude and longitude extras and copied into each SpotMedia as its position.
     */
    private lateinit var location: LatLng
    private lateinit var auth: FirebaseAuth
    /**
     * Chooses which of the two views is visible and which upload confirm starts.
     */
    private var isVideo: Boolean = false
    /**
     * Root Storage reference set in onCreate. The upload methods only start an upload when it is
     * non-null.
     */
    private var storageReference: StorageReference? = null
    private var firebaseStore: FirebaseStorage? = null

    constructor(parcel: Parcel) : this() {
        // Must be read in the same order writeToParcel writes them: spot first, then spotMedia.
        spot = parcel.readParcelable(Spot::class.java.classLoader)
        spotMedia = parcel.readParcelable(SpotMedia::class.java.classLoader)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_display_content)

        // Both Firebase handles are set before setStyle runs, because setStyle can bind confirm to
        // an upload that needs storageReference.
        this.auth = FirebaseAuth.getInstance()
        storageReference = FirebaseStorage.getInstance().reference

        // The safe cast leaves spot null when the extra is missing or is not a Spot; both uploads
        // then do nothing.
        spot = intent.getParcelableExtra<Parcelable>("spot") as? Spot
        spotMedia = intent.getParcelableExtra<Parcelable>("spotMedia") as? SpotMedia

        // A missing coordinate extra defaults to 0.0, so a missing pair yields LatLng(0.0, 0.0).
        val latitude = intent.getDoubleExtra("latitude", 0.00)
        val longitude =
            intent.getDoubleExtra("longitude", 0.00)
        this.isVideo = intent.getBooleanExtra("isVideo", false)
        this.location = LatLng(latitude, longitude)
        this.url = Uri.parse(intent.getStringExtra("uri"))

        // The order matters: handleListeners sets a no-op confirm listener, and setStyle, which
        // runs after it, may replace it with an upload listener.
        handleListeners()
        setStyle()

    }

    private fun setStyle(){

        Log.d("DISPLAYCONTENT", "The url is $url")
        // Exactly one of the two views is visible. The hidden one stays INVISIBLE rather than
        // GONE, so it keeps its layout space.
        getVideo().visibility = if (isVideo) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        getImageView().visibility = if (isVideo) {
            View.INVISIBLE
        } else {
            View.VISIBLE
        }

        if (!isVideo){
            // For pictures Picasso loads url straight into the image view, whether or not existing
            // media was passed.
            Picasso.get().load(url).into(getImageView())
            // Confirm starts an upload only for new content. With existing media it keeps the
            // no-op listener from handleListeners.
            if (spotMedia == null){
                getConfirmButton().setOnClickListener{
                    addContentPicture()
                }
            }
        } else {
            // Video playback needs extra setup, because existing media holds a Storage path rather
            // than a playable URI.
            configureVideoView()
            if (spotMedia == null){
                getConfirmButton().setOnClickListener{
                    addContentMovie()
                }
            }
        }

    }

    /**
     * Each getter looks its view up with findViewById on every call instead of caching it.
     */
    private fun getVideo(): VideoView {
        return this.findViewById(R.id.displaycontent_video)
    }

    private fun getImageView(): ImageView {
        return this.findViewById(R.id.displaycontent_picture)
    }

    private fun getConfirmButton(): Button {
        return this.findViewById(R.id.displaycontent_confirm_btn)
    }

    private fun getCancelButton(): Button {
        return this.findViewById(R.id.displaycontent_cancel_btn)
    }

    private fun getBackButton(): Button {
        return this.findViewById(R.id.displaycontent_back_btn)
    }

    private fun getInfoLabel(): TextView {
        // The id belongs to another screen's naming, but both uploads write their status text
        // here.
        return this.findViewById(R.id.spothub_infolabel)
    }

    /**
     * Registers the default listeners. Back closes the screen.
     */
    private fun handleListeners() {
        getConfirmButton().setOnClickListener{

        }

        this.getCancelButton().setOnClickListener{
            spotMedia?.let {
            }
        }

        this.getBackButton().setOnClickListener{
            finish()
        }

    }

    /**
     * Decodes the image at url into a Bitmap, compresses it to JPEG bytes and uploads them with
     * putBytes. Once the download URL resolves, it records the picture as media plus a chat
     * message. It does nothing without both a user and a spot. A decode IOException is caught and
     * shown on the info label.
     */
    private fun addContentPicture(){
        var uploadTask: UploadTask? = null
        val user = UserManager.getUser()
        user?.let {
            spot?.let{
                try {
                    var bitmap: Bitmap? = null

                    android.util.Log.d("RUNNING ACT", "3")

                    // ImageDecoder exists from API 28 (P) on. Older devices fall back to
                    // MediaStore.Images.Media.getBitmap.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        val source: ImageDecoder.Source = ImageDecoder.createSource(
                            contentResolver,
                            url
                        )
                        bitmap = ImageDecoder.decodeBitmap(source)
                    } else {
                        bitmap = MediaStore.Images.Media.getBitmap(
                            contentResolver,
                            url
                        )
                    }

                    android.util.Log.d("RUNNING ACT", bitmap.toString())

                    android.util.Log.d("RUNNING ACT", "5")

                    bitmap?.let {
                        // Quality 50 on compress's 0–100 scale trades image size for smaller
                        // upload bytes.
                        val data = compressBitmap(bitmap, 50)

                        val metadata = storageMetadata {
                            contentType = "application/octet-stream"
                        }
                        // One random id names the stored file and is reused as the message id, as
                        // a later message field and as the media id.
                        val id = UUID.randomUUID().toString()

                        // The object path is spot/<spotAccount>/<id>.png. It stays null only when
                        // storageReference is null, and then no upload starts.
                        val path: StorageReference? = storageReference?.child("spot/" + spot!!.spotAccount + "/" + id + ".png")
                        path?.let {
                            if (metadata != null) {
                                uploadTask = path.putBytes(data)
                            }
                        }

                        // From here the work is asynchronous. The try block only covers decoding
                        // and starting the upload, not these callbacks.
                        uploadTask?.let{
                            val urlTask =
                                uploadTask?.continueWithTask { task ->
                                    if (!task.isSuccessful) {
                                        task.exception?.let {
                                            throw it
                                        }
                                    }
                                    path!!.downloadUrl
                                }

                            // The complete listener also runs on failure, but the isSuccessful
                            // check skips it. The failure is reported by addOnFailureListener
                            // below.
                            urlTask?.addOnCompleteListener { task ->
                                if (task.isSuccessful){
                                    val uri = task.result
                                    val author = user.accountID
                                    val nickName = user.nickName
                                    // Milliseconds become fractional seconds. For example, 1500 ms
                                    // gives 1.5.
                                    val unixtimeNow: Double = System.currentTimeMillis() / 1000.0

                                    // The message is the same in both branches and is marked as
                                    // kind "image" with the placeholder text "Tap to view".
                                    val message =
                                        SpotMessage(
                                            id,
                                            spot!!.spotAccount,
                                            author,
                                            false,
                                            false,
                                            true,
                                            "Tap to view",
                                            false,
                                            true,
                                            "image",
                                            id,
                                            false,
                                            "",
                                            false,
                                            false,
                                            user.accountID,
                                            nickName,
                                            0.0,
                                            "",
                                            "",
                                            "",
                                            unixtimeNow,
                                            false,
                                            false,
                                            false,
                                            "",
                                            "",
                                            "",
                                            ""
                                        )

                                    // This local value shadows the spotMedia field, so the field
                                    // is left unchanged by the upload.
                                    val spotMedia: SpotMedia
                                    // Moderated spots send the record to the moderator chat and
                                    // leave the activity open, showing the waiting text. Other
                                    // spots post to the spot chat and finish.
                                    if (spot!!.moderateContent){
                                        // The two branches build the same record except for the
                                        // last three flags: true, false, false here, and false,
                                        // true, false in the unmoderated branch.
                                        spotMedia =
                                            SpotMedia(
                                                id,
                                                path!!.path,
                                                "image",
                                                spot!!,
                                                user.person,
                                                WeNanoApp.sPrefs.getDeviceID(),
                                                System.currentTimeMillis() / 1000.0,
                                                LatLng(location.latitude, location.longitude),
                                                0,
                                                0.0,
                                                0,
                                                true,
                                                false,
                                                false
                                            )

                                        // The media record is stored before the messages that
                                        // point at it are sent.
                                        fb.setMedia(spotMedia)

                                        fb.addModchatMessage(message)
                                        // The spot title is passed along with the message for the
                                        // fan-out to all users.
                                        fb.addModchatMessageAll(message, spot!!.title)

                                        getInfoLabel().text = "Your picture is now awaiting approval from the moderators, before it will be shared with the other users of this Spot"
                                    } else {
                                        spotMedia =
                                            SpotMedia(
                                                id,
                                                path!!.path,
                                                "image",
                                                spot!!,
                                                user.person,
                                                WeNanoApp.sPrefs.getDeviceID(),
                                                System.currentTimeMillis() / 1000.0,
                                                LatLng(location.latitude, location.longitude),
                                                0,
                                                0.0,
                                                0,
                                                false,
                                                true,
                                                false
                                            )

                                        fb.setMedia(spotMedia)

                                        fb.addSpotMessage(message)
                                        fb.addSpotMessageAll(message, spot!!.title)

                                        getInfoLabel().text = "Your picture is now live and ready to be seen by users of this Spot"


                                        // Only this branch closes the screen after a successful
                                        // upload.
                                        finish()
                                    }
                                }
                            }?.addOnFailureListener { error ->
                                // Failures are logged and reported on the info label.
                                Log.d("DISPLAYCONTENT", "Picture upload failed", error)
                                // Reached both for a failed upload and for a failed download-URL
                                // request, because the chain passes either failure through.
                                getInfoLabel().text = "Your picture could not be uploaded. Please try again."
                            }
                        }
                    }

                } catch (error: IOException) {
                    // Only reading or decoding the picture can end up here. Upload failures arrive
                    // through the failure listener instead.
                    android.util.Log.d("RUNNING ACT", "4")
                    error.printStackTrace()
                    getInfoLabel().text = "Your picture could not be read. Please try another one."
                }
            }
        }
    }

    /**
     * Uploads the video file at url as-is with putFile, with no re-encoding, then records it as
     * a video. It does nothing without both a user and a spot.
     */
    private fun addContentMovie(){
        var uploadTask: UploadTask? = null
        val user = UserManager.getUser()
        user?.let {
            spot?.let{

                val metadata = storageMetadata {
                    contentType = "application/octet-stream"
                }
                val id = UUID.randomUUID().toString()

                // Same layout as the picture path, but with an .mp4 name. putFile streams the
                // local url, so no Bitmap is decoded.
                val path: StorageReference? = storageReference?.child("spot/" + spot!!.spotAccount + "/" + id + ".mp4")
                path?.let {
                    if (metadata != null) {
                        uploadTask = path.putFile(url)
                    }
                }

                uploadTask?.let{
                    val urlTask =
                        uploadTask?.continueWithTask { task ->
                            if (!task.isSuccessful) {
                                task.exception?.let {
                                    throw it
                                }
                            }
                            path!!.downloadUrl
                        }

                    // Same flow as the picture upload, except the message kind is "movie" and the
                    // media kind is "video".
                    urlTask?.addOnCompleteListener { task ->
                        if (task.isSuccessful){
                            val uri = task.result
                            val author = user.accountID
                            val nickName = user.nickName
                            // Seconds as a Double with a fraction. For example, 2250 ms gives
                            // 2.25.
                            val unixtimeNow: Double = System.currentTimeMillis() / 1000.0

                            val message =
                                SpotMessage(
                                    id,
                                    spot!!.spotAccount,
                                    author,
                                    false,
                                    false,
                                    true,
                                    "Tap to view",
                                    false,
                                    true,
                                    "movie",
                                    id,
                                    false,
                                    "",
                                    false,
                                    false,
                                    user.accountID,
                                    nickName,
                                    0.0,
                                    "",
                                    "",
                                    "",
                                    unixtimeNow,
                                    false,
                                    false,
                                    false,
                                    "",
                                    "",
                                    "",
                                    ""
                                )

                            val spotMedia: SpotMedia
                            // Moderated spots go to the moderator chat and the screen stays open.
                            // Other spots post to the spot chat and the screen finishes.
                            if (spot!!.moderateContent){
                                spotMedia =
                                    SpotMedia(
                                        id,
                                        path!!.path,
                                        "video",
                                        spot!!,
                                        user.person,
                                        WeNanoApp.sPrefs.getDeviceID(),
                                        System.currentTimeMillis() / 1000.0,
                                        LatLng(location.latitude, location.longitude),
                                        0,
                                        0.0,
                                        0,
                                        true,
                                        false,
                                        false
                                    )

                                // Stored before the chat messages, in the same order as the
                                // picture upload.
                                fb.setMedia(spotMedia)

                                fb.addModchatMessage(message)
                                fb.addModchatMessageAll(message, spot!!.title)

                                getInfoLabel().text = "Your picture is now awaiting approval from the moderators, before it will be shared with the other users of this Spot"
                            } else {
                                spotMedia =
                                    SpotMedia(
                                        id,
                                        path!!.path,
                                        "video",
                                        spot!!,
                                        user.person,
                                        WeNanoApp.sPrefs.getDeviceID(),
                                        System.currentTimeMillis() / 1000.0,
                                        LatLng(location.latitude, location.longitude),
                                        0,
                                        0.0,
                                        0,
                                        false,
                                        true,
                                        false
                                    )

                                fb.setMedia(spotMedia)

                                fb.addSpotMessage(message)
                                fb.addSpotMessageAll(message, spot!!.title)

                                getInfoLabel().text = "Your picture is now live and ready to be seen by users of this Spot"


                                // Only the unmoderated branch closes the screen.
                                finish()
                            }
                        }
                    }?.addOnFailureListener { error ->
                        // Failures are logged and reported on the info label.
                        Log.d("DISPLAYCONTENT", "Video upload failed", error)
                        // Runs when either the upload or the download-URL request fails.
                        getInfoLabel().text = "Your video could not be uploaded. Please try again."
                    }
                }
            }
        }
    }

    /**
     * With existing media, url is treated as a Storage path. Its download URL is fetched
     * asynchronously, and playback starts only when that succeeds. Without media, url is a
     * playable local URI and starts right away.
     */
    private fun configureVideoView(){
        val storageRef = Firebase.storage.reference
        val appContext = WeNanoApp.instance.applicationContext
        // The url string is used as a child path below the Storage root.
        val pathReference = storageRef.child(url.toString())

        spotMedia?.let{
            // Only a success listener is attached, so if the URL cannot be resolved the video view
            // stays empty.
            pathReference.downloadUrl.addOnSuccessListener { uri ->
                getVideo().setVideoPath(uri.toString())
                findViewById<VideoView>(R.id.displaycontent_video).start()
            }
        } ?: kotlin.run {
            getVideo().setVideoPath(url.toString())
            findViewById<VideoView>(R.id.displaycontent_video).start()
        }
    }

    /**
     * Encodes the bitmap as JPEG at the given quality (0–100) into an in-memory byte array.
     */
    private fun compressBitmap(bitmap: Bitmap, quality: Int): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        return stream.toByteArray()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order must match the Parcel constructor, which reads spot before spotMedia.
        parcel.writeParcelable(spot, flags)
        parcel.writeParcelable(spotMedia, flags)
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Required by Parcelable to rebuild instances through the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<DisplayContentActivity> {
        override fun createFromParcel(parcel: Parcel): DisplayContentActivity {
            return DisplayContentActivity(parcel)
        }

        override fun newArray(size: Int): Array<DisplayContentActivity?> {
            // Returns an array of the requested size with every slot null.
            return arrayOfNulls(size)
        }
    }
}
