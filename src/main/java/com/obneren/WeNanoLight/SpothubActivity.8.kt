package com.obneren.WeNanoLight

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.libraries.maps.OnMapReadyCallback
import com.google.android.libraries.maps.model.LatLng
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.google.firebase.storage.ktx.storageMetadata
import com.squareup.picasso.Picasso
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Models.SpotAnnotation
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.UserManager
import java.io.IOException
import java.util.UUID

/**
 * Uploads spot content to Firebase Storage under "spot/<spotAccount>/". It then stores a SpotMedia
 * record and posts a SpotMessage for it through FirebaseHelper.
 */
class SpothubActivity : AppCompatActivity(), Parcelable, OnMapReadyCallback {

    /**
     * This holds a Uri string that is parsed with Uri.parse. It must be assigned before
     * addCameraPicture or addLibraryPicture runs, because reading an unset lateinit throws.
     */
    lateinit var currentPhotoPath: String
    /**
     * While this is null, every ?. chain below short-circuits. Nothing is uploaded or recorded,
     * and the user sees no message.
     */
    private var storageReference: StorageReference? = null
    val fb = FirebaseHelper()
    private lateinit var spotAnnotation: SpotAnnotation

    /**
     * Decodes the picture at currentPhotoPath, uploads it, and records it for the current spot.
     */
    private fun addCameraPicture() {
        // The method returns without doing anything unless there is both a signed-in user and a
        // current location. Sender fields come from the user, and the media record's LatLng comes
        // from the location.
        UserManager.user?.let { it ->
            WeNanoApp.currentLocationObject?.let { loc ->
                var bitmap:Bitmap? = null
                var uploadTask:UploadTask? = null
                Log.d("PHOTOPATH", currentPhotoPath!!)
                try {
                    Log.d("RUNNING ACT", "3")

                    // ImageDecoder is only available from API 28 (P). Older devices fall back to
                    // MediaStore.Images.Media.getBitmap.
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
                    Log.d("RUNNING ACT", "4")
                    e.printStackTrace()
                }

                // Metadata
                if (bitmap != null) {
                    val data: ByteArray = compressBitmap(bitmap!!, 50)

                    val storageMetadata = storageMetadata { this.setCustomMetadata("Path", "spot")
                        setContentType("image/png")
                        storageMetadata {  }
                    }

                    // One random UUID names the stored object and is also used as the media id and
                    // the preview id. Storage object, media record and message therefore share one
                    // key, for example "spot/<spotAccount>/<uuid>.png".
                    val uuid = UUID.randomUUID().toString()

                    val previewImageId = uuid

                    val imageRef = storageReference?.child(
                        "spot/" + spotAnnotation.spot.spotAccount + "/" + uuid + ".png"
                    )
                    imageRef?.putBytes(data)?.let {
                        uploadTask = it
                    }

                    // The continuation rethrows the upload's exception, so the chained task fails
                    // and the complete listener sees isSuccessful false. The download URL is only
                    // requested once the upload itself has finished.
                    uploadTask?.continueWithTask { twt ->
                        if (!twt.isSuccessful) {
                            twt.exception?.let {
                                throw it
                            }
                        }
                        return@continueWithTask imageRef?.downloadUrl
                    }?.addOnCompleteListener { task ->
                        run {
                            // When the upload or URL lookup fails, no media record or message is
                            // written. The failure listener only prints the stack trace.
                            if (task.isSuccessful) {
                                val downloadUrl: Uri? = task.result

                                val mediaId = previewImageId
                                val accountId = spotAnnotation.spot.spotAccount
                                val senderAccountId = it.accountID
                                val picturePreviewID = previewImageId
                                val activeAdminAccountID = it.accountID
                                val nickName = it.nickName
                                // Seconds since the epoch as a Double. For example,
                                // 1_700_000_000_123 ms becomes 1.700000000123E9.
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

                                // Moderated spots send the message to the modchat paths instead of
                                // the spot paths, and replace its text. The two SpotMedia records
                                // differ only in their last three boolean arguments.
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

                                    // This must be set before the message is handed to fb below,
                                    // because the same newMsg instance is what gets written.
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
                                    // The background image is replaced with the uploaded picture
                                    // only when it is shared right away. A moderated picture is
                                    // never shown here.
                                    Picasso.get().load(downloadUrl)
                                        .into(findViewById<View>(R.id.spothub_background_image) as ImageView)
                                }
                                // This runs after both the moderated and the shared branch, but
                                // only after a successful upload.
                                toggleGalleryMode(true)
                            }
                        }
                    }?.addOnFailureListener { exception -> exception.printStackTrace() }
                }
            }
        }
    }

    /**
     * Follows the same flow as addCameraPicture, but decodes the picture from filePath. The
     * moderated popup here offers "Close" instead of "Continue".
     */
    private fun addLibraryPicture(filePath: Uri) {
        UserManager.user?.let { it ->
            WeNanoApp.currentLocationObject?.let { loc ->

                var bitmap: Bitmap? = null
                var uploadTask: UploadTask? = null
                // currentPhotoPath is read here even though the image comes from filePath. This
                // method therefore also needs it set beforehand, or the lateinit read throws
                // UninitializedPropertyAccessException.
                Log.d("PHOTOPATH", currentPhotoPath!!)
                try {
                    Log.d("RUNNING ACT", "3")

                    // ImageDecoder is only available from API 28 (P). Older devices fall back to
                    // MediaStore.Images.Media.getBitmap.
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
                    imageRef?.putBytes(data)?.let {
                        uploadTask = it
                    }

                    // The continuation rethrows the upload's exception, so the listener below only
                    // proceeds on a stored object with a download URL.
                    uploadTask?.continueWithTask { twt ->
                        if (!twt.isSuccessful) {
                            twt.exception?.let {
                                throw it
                            }
                        }
                        return@continueWithTask imageRef?.downloadUrl
                    }?.addOnCompleteListener { task ->
                        run {
                            // When this fails, nothing is recorded. The failure listener only
                            // prints the stack trace.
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

                                    // This must be set before the writes below, because they
                                    // receive this same newMsg instance.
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
                                    // The background is updated only in the unmoderated branch.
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

    /**
     * Uploads the file at url directly with putFile, without decoding or compressing it first. The
     * object name ends in ".mp4", and the records are built from the same uuid as for pictures.
     */
    private fun addContentMovie(url: Uri) {
        UserManager.user?.let { it ->
            WeNanoApp.currentLocationObject?.let { loc ->

                val movieMetadata = storageMetadata { this.setCustomMetadata("Path", "spot")
                    setContentType("movie/mp4")
                    storageMetadata {  }
                }

                val uuid = UUID.randomUUID().toString()

                val videoCaptureId = uuid

                val imageRef = storageReference?.child(
                    "spot/" + spotAnnotation.spot.spotAccount + "/" + uuid + ".mp4"
                )
                var uploadTask: UploadTask? = null
                // putFile reads the content straight from the Uri, so the Uri must remain readable
                // until the upload completes.
                imageRef?.putFile(url)?.let {
                    uploadTask = it
                }

                // As with pictures, a failed upload is rethrown so the listener below never writes
                // records for it.
                uploadTask?.continueWithTask { twt ->
                    if (!twt.isSuccessful) {
                        twt.exception?.let {
                            throw it
                        }
                    }
                    return@continueWithTask imageRef?.downloadUrl
                }?.addOnCompleteListener { task ->
                    run {
                        // Nothing is recorded on failure. The failure listener only prints the
                        // stack trace.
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

                                fb.setMedia(media)
                                fb.addModchatMessage(newMsg)
                                fb.addModchatMessageAll(newMsg, spotAnnotation.spot.title)
                                // Unlike the picture paths, the video paths also update the info
                                // label as well as showing a popup.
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
                                val spothubInfoLabel = findViewById<View>(R.id.spothub_infolabel) as TextView
                                spothubInfoLabel.text =
                                    "Your picture is now live and ready to be seen by users of this Spot"

                                showAlertPopup(
                                    "Video Shared",
                                    "Your video is shared to other members of this Spot. Thanks for sharing!",
                                    "",
                                    "Close"
                                )
                                // Only shared videos are loaded into the video view. This path
                                // does not call toggleGalleryMode.
                                configureVideoView(media)
                            }
                        }
                    }
                }?.addOnFailureListener { exception -> exception.printStackTrace() }
            }
        }
    }

}
