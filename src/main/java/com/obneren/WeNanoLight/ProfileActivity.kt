/*
 * Shows and edits the signed-in user's profile: the avatar or uploaded picture, the status text
 * and two sharing switches, reading from UserManager.user and saving changes through
 * FirebaseHelper.updatePersonToDB. onCreate wires the listeners once, while onStart and onRestart
 * refresh the widgets from the user record each time the screen comes back into view. Picking a
 * picture runs a chain: launchGallery opens the system chooser, onActivityResult decodes the
 * choice into bitMap, uploadLargeImage stores it, and on success uploadSmallImage stores a smaller
 * copy and saves the person record. Both uploads read the shared bitMap field, so it must be set
 * before uploadLargeImage runs.
 */
package com.obneren.WeNanoLight

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage
import com.google.firebase.storage.ktx.storageMetadata
import com.squareup.picasso.Picasso
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.AuthenticationHelper
import com.obneren.WeNanoLight.Models.UserManager

import kotlinx.android.synthetic.main.activity_profile.*

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID

class ProfileActivity : AppCompatActivity() {
    lateinit var authenticationHelper: AuthenticationHelper
    private lateinit var auth: FirebaseAuth
    private lateinit var firebaseStore: FirebaseStorage
    /**
     * Set in onCreate to the storage root, and each upload path is built as a child of it; the
     * uploads do nothing while it is still null.
     */
    private var storageReference: StorageReference? = null
    private var fb: FirebaseHelper = FirebaseHelper()

    // Image Related
    private var filePath: Uri? = null
    /**
     * Request code that onActivityResult compares against to recognise the result of the gallery
     * chooser.
     */
    private val PICK_IMAGE_REQUEST: Int = 71
    /**
     * Last decoded picture, shared by uploadLargeImage and uploadSmallImage; it stays set after
     * the uploads finish.
     */
    private var bitMap: Bitmap? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        // Keeps the keyboard closed when the screen opens, even though the status field is
        // editable.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        auth = FirebaseAuth.getInstance()
        authenticationHelper = AuthenticationHelper(this, this)

        // Image Related Firebase
        firebaseStore = FirebaseStorage.getInstance()
        storageReference = FirebaseStorage.getInstance().reference // Will be used to produce a path for new files

        linkListeners()
        setStyle()
    }

    override fun onStart() {
        super.onStart()
        updateStyle()
    }

    override fun onRestart() {
        super.onRestart()
        updateStyle()
    }

    /**
     * Runs once from onCreate, and with no signed-in user it leaves the views untouched.
     */
    fun setStyle(){
        val user = UserManager.user
        if(user!=null) {
            profile_profileimage.clipToOutline = true
            profile_header.setText(user.nickName)
        }
    }

    fun updateStyle() {
        // The update button stays hidden until the status field gains focus, through the focus
        // listener in linkListeners.
        profile_updatestatus_btn.visibility = View.GONE
        val user = UserManager.user
        if(user!=null) {
            val storageRef = Firebase.storage.reference
            val mContext = WeNanoApp.instance.applicationContext
            // Load the Avatar Image
            if (user.person.useAvatar || user.person.imageSmall == "") {
                val avatarKey = user.person.avatarKey.toLowerCase()
                var imageRes: Int = R.drawable.alien
                // An empty key keeps the alien drawable; otherwise the lowercased key is looked up
                // by name, e.g. "Cat" becomes the drawable named "cat".
                if (avatarKey != "")
                    imageRes =
                        mContext.resources.getIdentifier(avatarKey, "drawable", mContext.packageName)
                profile_profileimage.setImageResource(imageRes)
            } else {
                // imageBig holds a storage path, which is resolved to a download URL before
                // Picasso loads it; with no failure listener, the old image stays if this fails.
                val gsReference = storageRef.child(user.person.imageBig)
                gsReference.downloadUrl.addOnSuccessListener {
                    Picasso.get().load(it).into(profile_profileimage)
                }
            }

            // Setting isChecked to a different value fires the switch listeners from
            // linkListeners, which write the same value back to the database.
            profile_sharedprofile_switch.isChecked = user.person.sharedProfile
            profile_sharedlocation_switch.isChecked = user.person.sharedLocation

            // An empty status shows a hint instead of text.
            if(user.person.status=="") {
                profile_status_et.setText("")
                profile_status_et.setHint("You have not set a status")
            } else {
                profile_status_et.setText(user.person.status)
            }
        }

    }

    private fun linkListeners() {
        profile_back_btn.setOnClickListener {
            finish()
        }

        // The record the avatar screen changes is shown on return, because onRestart and onStart
        // call updateStyle.
        profile_changeprofileimage_btn.setOnClickListener {
            val intent = Intent(this, SelectAvatarActivity::class.java)
            startActivity(intent)
        }

        profile_changeprofilepicture_btn.setOnClickListener{
            launchGallery()
        }

        // The choice is saved to the person record; location is pushed only when sharing is on.
        profile_sharedlocation_switch.setOnCheckedChangeListener { _compoundButton, isChecked ->
            val user = UserManager.user
            if(user!=null) {
                user.person.sharedLocation = isChecked
                fb.updatePersonToDB(user.person)
                if (isChecked)
                    fb.updateLocationToFb()
            }
        }

        // Only the sharing flag changes here, and the whole person record is saved.
        profile_sharedprofile_switch.setOnCheckedChangeListener { _compoundButton, isChecked ->
            val user = UserManager.user
            if(user!=null) {
                user.person.sharedProfile = isChecked
                fb.updatePersonToDB(user.person)
            }
        }

        profile_advancedsettings_btn.setOnClickListener {
            // Settings opens only when the authentication completion reports true; a false result
            // does nothing.
            authenticationHelper.beginAuthentication(
                    completion = {
                        if(it) {
                            val intent = Intent(this, SettingsActivity::class.java)
                            startActivity(intent)
                        }
                    })
        }

        profile_status_et.setOnFocusChangeListener { _, hasFocus ->
            profile_updatestatus_btn.visibility = if(hasFocus) View.VISIBLE else View.GONE
        }

        profile_updatestatus_btn.setOnClickListener {
            val user = UserManager.user
            if (user != null) {
                val status = profile_status_et.text.toString()
                user.person.status = status
                fb.updatePersonToDB(user.person)
                // An empty status is saved as well, and the hint and the button label "Set Status"
                // are restored.
                if(status == "") {
                    profile_status_et.setHint("You have not set a status")
                    profile_updatestatus_btn.text = "Set Status"
                } else {
                    profile_updatestatus_btn.text = "Update Status"
                    profile_status_et.setText(user.person.status)
                }

                // Clearing focus after hiding the keyboard also triggers the focus listener, which
                // hides the update button again.
                hideKeyboard(profile_status_et)
                profile_status_et.clearFocus()
            }
        }
    }

    private fun launchGallery() {
        val intent = Intent()
        intent.setType("image/*") // Which type
        intent.setAction(Intent.ACTION_GET_CONTENT) // "Which action" for intent
        // The chosen image comes back through onActivityResult with PICK_IMAGE_REQUEST.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST)
    }

    /**
     * Uploads bitMap as a JPEG at quality 15 to people/<accountID>/big.png; on success it shows
     * the uploaded image, stores the path and starts the small upload.
     */
    private fun uploadLargeImage()
    {
        val user = UserManager.user
        if(user!=null) {
            val bitmap = bitMap
            if (bitmap != null) {
                val data = compressBitmap(bitmap,15)
                val metadata = storageMetadata {
                    contentType = "application/octet-stream"
                }
                val ref = storageReference?.child("people/" + user.accountID + "/big.png")
                val uploadTask = ref?.putBytes(data)

                // Rethrowing the upload's exception makes the completion listener see a failed
                // task; otherwise the task goes on to fetch the download URL.
                uploadTask?.continueWithTask { task ->
                    if (!task.isSuccessful) {
                        task.exception?.let {
                            throw it
                        }
                    }
                    // ref cannot be null here, because uploadTask is only non-null when ref was.
                    ref!!.downloadUrl
                }?.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val downloadUri = task.result
                        Picasso.get().load(downloadUri).into(profile_profileimage)
                        // The storage path, not the URL, is stored, and updateStyle later resolves
                        // it with child().
                        user.person.imageBig = ref!!.path
                        // The person record is not saved yet, and it is only written after the
                        // small upload succeeds.
                        uploadSmallImage()
                    } else {
                        Toast.makeText(this@ProfileActivity, "Could not upload picture", Toast.LENGTH_SHORT).show()
                    }
                }?.addOnFailureListener{}
            }
        }

    }
    /**
     * Uploads bitMap again at JPEG quality 5 to small.png, then records its path and clears
     * useAvatar so that updateStyle shows the uploaded picture instead of the avatar.
     */
    private fun uploadSmallImage() {
        val user = UserManager.user
        if(user!=null) {
            val bitmap = bitMap
            if (bitmap != null) {
                val data = compressBitmap(bitmap,5)

                val metadata = storageMetadata {
                    contentType = "application/octet-stream"
                }
                val ref = storageReference?.child("people/" + user.accountID + "/small.png")
                val uploadTask = ref?.putBytes(data)

                uploadTask?.continueWithTask { task ->
                    if (!task.isSuccessful) {
                        task.exception?.let {
                            throw it
                        }
                    }
                    ref!!.downloadUrl
                }?.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val downloadUri = task.result
                        user.person.imageSmall = ref!!.path
                        user.person.useAvatar = false
                        // Saves imageBig set in uploadLargeImage together with imageSmall, in one
                        // write.
                        fb.updatePersonToDB(user.person)
                    } else {
                        Toast.makeText(this@ProfileActivity, "Could not upload picture", Toast.LENGTH_SHORT).show()
                    }
                }?.addOnFailureListener{}
            }
        }
    }

    /**
     * Uploads the given bytes under uploads/ with a random UUID name when a file has been picked,
     * then records the download URL through addUploadRecordToDb; there is no toast on failure.
     */
    private fun uploadImageSmall(byteArray: ByteArray) {
        if (filePath != null) {
            val ref = storageReference?.child("uploads/${UUID.randomUUID()}")
            val uploadTask = ref?.putBytes(byteArray)

            uploadTask?.continueWithTask { task ->
                if (!task.isSuccessful) {
                    task.exception?.let {
                        throw it
                    }
                }
                ref!!.downloadUrl
            }?.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val downloadUri = task.result
                    addUploadRecordToDb(downloadUri.toString())
                }
            }?.addOnFailureListener{}

        } else {
            Toast.makeText(this@ProfileActivity, "Please Upload an Image", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("RUNNING ACT","MESSAGE")
        // Only a gallery result with RESULT_OK is handled, and a cancelled pick leaves bitMap
        // unchanged.
        if (requestCode === PICK_IMAGE_REQUEST && resultCode === RESULT_OK) {
            Log.d("RUNNING ACT","1")
            if (data != null && data.data != null) {
                filePath = data.data
                Log.d("RUNNING ACT",filePath.toString())
                try {
                    Log.d("RUNNING ACT","3")
                    // From API 28 onward the picture is decoded with ImageDecoder, and older
                    // versions use MediaStore.Images.Media.getBitmap.
                    bitMap = if (Build.VERSION.SDK_INT >= 28)
                        ImageDecoder.decodeBitmap(ImageDecoder.createSource(contentResolver, filePath!!))
                    else
                        MediaStore.Images.Media.getBitmap(contentResolver, filePath!!)
                    Log.d("RUNNING ACT",bitMap.toString())
                    // The upload starts as soon as decoding succeeds, without any confirmation
                    // step.
                    uploadLargeImage()
                    Log.d("RUNNING ACT","5")
                } catch (e: IOException) {
                    Log.d("RUNNING ACT","4")
                    // Log the exception
                    e.printStackTrace()
                }
            } else {
                Log.d("RUNNING ACT","2")
            }
        }
    }

    private fun addUploadRecordToDb(uri: String) {
        val db = FirebaseFirestore.getInstance()

        val data = HashMap<String, Any>()
        data["imageUrl"] = uri

        db.collection("posts")
            .add(data)
            .addOnSuccessListener {
                Toast.makeText(
                    this@ProfileActivity,
                    "Saved to DB",
                    Toast.LENGTH_LONG
                ).show()
            }
            .addOnFailureListener {
                Toast.makeText(
                    this@ProfileActivity,
                    "Error saving to DB",
                    Toast.LENGTH_LONG
                ).show()
            }
    }
    /**
     * Closes the soft keyboard attached to the window that holds the given view.
     */
    private fun hideKeyboard(view: View) {
        val inputMethodManager =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Compresses as JPEG with quality from 0 to 100 at the bitmap's full size, so the big (15) and
     * small (5) copies differ only in quality and not in dimensions.
     */
    private fun compressBitmap(bitmap: Bitmap, compression: Int) : ByteArray {
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, compression, baos)

        return baos.toByteArray()
    }
}
