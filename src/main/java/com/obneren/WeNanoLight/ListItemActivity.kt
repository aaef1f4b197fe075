/*
 * Lets a user list a market item for sale at a spot, edit their own listing, or view someone
 * else's listing with moderator wording and locked fields. onCreate reads the item, the spot and
 * the isNew flag from the intent, attaches the listeners, then sets up the screen for one of those
 * three modes. The confirm button checks the title, description and price. If a new picture was
 * picked, it is compressed and uploaded first and its storage path is written to the item before
 * saving. A new item then goes through a confirmation popup, a balance check, authentication and a
 * fee payment, and finally the item and an announcement message are stored; an existing item is
 * just updated. onActivityResult sets hasNewPicture and picturePath, which the confirm handler and
 * storePicture read later.
 */
package com.obneren.WeNanoLight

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
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import android.transition.Slide
import androidx.transition.TransitionManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage
import com.google.firebase.storage.ktx.storageMetadata
import com.squareup.picasso.Picasso
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.AuthenticationHelper
import com.obneren.WeNanoLight.Helpers.CommonHelper
import com.obneren.WeNanoLight.Helpers.RPCApiHelper
import com.obneren.WeNanoLight.Helpers.TransactionHelper
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.MarketItem
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.Transaction
import com.obneren.WeNanoLight.Models.UserManager
import com.rotilho.jnano.commons.NanoKeys
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import java.util.UUID

/**
 * An activity that also implements Parcelable, putting only marketItem and spot into the parcel;
 * every other field keeps its initial value when rebuilt from a parcel.
 */
class ListItemActivity : AppCompatActivity, Parcelable {
    /**
     * A no-argument constructor that the platform needs to create the activity; the parcel
     * constructor also delegates to it, so the field initializers run in both cases.
     */
    constructor() {

    }

    private lateinit var auth: FirebaseAuth
    private lateinit var firebaseStore: FirebaseStorage
    /**
     * Set to true only in onActivityResult once an image is shown; the confirm handler uses it to
     * require an image for new listings and to decide whether to upload one.
     */
    var hasNewPicture = false
    /**
     * The Uri of the picked or captured image, which storePicture decodes and uploads.
     */
    private var picturePath: Uri? = null
    /**
     * The bucket root set in onCreate; the upload writes to a child of it under marketItem/.
     */
    private var storageReference: StorageReference? = null
    private var commonHelper = CommonHelper()
    /**
     * The initial true is always replaced in onCreate, where a missing extra gives false.
     */
    var isNew = true

    var fb = FirebaseHelper()

    private val authenticationHelper = AuthenticationHelper(this, this)
    val nodeRequest = RPCApiHelper(this)
    val transactionHelper = TransactionHelper(this)

    /**
     * Request codes that onActivityResult uses to tell a gallery result from a camera result.
     */
    private val PICK_IMAGE_REQUEST = 71
    private val GET_CAMERA_REQUEST = 101

    lateinit var marketItem: MarketItem
    lateinit var spot: Spot

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_marketitem)
        auth = FirebaseAuth.getInstance()
        firebaseStore = FirebaseStorage.getInstance()
        storageReference = FirebaseStorage.getInstance().reference

        // Both parcelable extras are required; the !! throws when the caller leaves either one
        // out.
        marketItem = intent.getParcelableExtra("marketItem")!!
        spot = intent.getParcelableExtra("spot")!!
        isNew = intent.getBooleanExtra("isNew", false)

        linkListeners()
        setStyle()


    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Does nothing unless UserManager holds a user. A new item only gets the listing texts. An
     * existing item is filled in and styled as editable when the user's accountID equals the
     * seller, and read-only otherwise.
     */
    fun setStyle() {
        val user = UserManager.user
        if (user != null) {
            if (isNew) {
                val btn = findViewById<Button>(R.id.add_marketitem_confirm_btn)
                btn.text = "List Item Now!"
                val header = findViewById<TextView>(R.id.add_marketitem_header)
                header.text = "List Item For Sale"
                val des = findViewById<TextView>(R.id.add_marketitem_description)
                des.text = "Add title, description, the price and a picture of the item you wish to sell. It costs 0.001 Nano to list something at this SpotMarket"
            } else {
                val title = findViewById<EditText>(R.id.add_marketitem_title_et)
                title.setText(marketItem.title)
                val sDes = findViewById<EditText>(R.id.add_marketitem_shortdescription_et)
                sDes.setText(marketItem.description)
                val price = findViewById<EditText>(R.id.add_marketitem_price_et)
                // The price is shown with a " Nano" suffix, which the focus listener removes while
                // the field is being edited.
                price.setText(marketItem.price.toString() + " Nano")

                // Ownership is decided by comparing the signed-in accountID with the item's seller
                // field.
                if (user.accountID == marketItem.seller) {
                    /*description
                    update listing information or remove it by clicking the button top*/
                    val des = findViewById<TextView>(R.id.add_marketitem_description)
                    des.text = "Update listing information or remove it by tapping the button at the top right"

                    /*update listing*/
                    val btn = findViewById<Button>(R.id.add_marketitem_confirm_btn)
                    btn.text = "Update Listing"

                    /*confirm button visible*/
                    val progress = findViewById<Button>(R.id.add_marketitem_confirm_btn)
                    progress.visibility = Button.VISIBLE

                    /*header*/
                    val header = findViewById<TextView>(R.id.add_marketitem_header)
                    header.text = "Update Listing"

                    /*set fromCamera visible*/
                    val addFromCamera = findViewById<TextView>(R.id.add_marketitem_fromcamera_btn)
                    addFromCamera.visibility = TextView.VISIBLE

                    /*set fromLibrary visible*/
                    val addFromLibrary = findViewById<TextView>(R.id.add_marketitem_fromlibrary_btn)
                    addFromLibrary.visibility = TextView.VISIBLE

                    /*title set enabled*/
                    val etTitle = findViewById<EditText>(R.id.add_marketitem_title_et)
                    etTitle.isEnabled = true

                    /*set description enabled*/
                    val etDes = findViewById<TextView>(R.id.add_marketitem_description)
                    etDes.isEnabled = true

                    /*set price enabled*/
                    val etPrice = findViewById<EditText>(R.id.add_marketitem_price_et)
                    etPrice.isEnabled = true
                } else {
                    /*description*/
                    val des = findViewById<TextView>(R.id.add_marketitem_description)
                    // Non-sellers get moderator wording, a hidden confirm button and no picture
                    // pickers, so only the remove control is left for acting on the item.
                    des.text = "As a moderator you can remove this listing by tapping top right button. Please notify seller why you are removing it."

                    /*update listing*/
                    val btn = findViewById<Button>(R.id.add_marketitem_confirm_btn)
                    btn.text = "Update Item"

                    /*confirm button not visible*/
                    val progress = findViewById<Button>(R.id.add_marketitem_confirm_btn)
                    progress.visibility = Button.INVISIBLE

                    /*header*/
                    val header = findViewById<TextView>(R.id.add_marketitem_header)
                    header.text = "Moderate Listing"

                    /*set fromCamera invisible*/
                    val addFromCamera = findViewById<TextView>(R.id.add_marketitem_fromcamera_btn)
                    addFromCamera.visibility = TextView.INVISIBLE

                    /*set fromLibrary invisible*/
                    val addFromLibrary = findViewById<TextView>(R.id.add_marketitem_fromlibrary_btn)
                    addFromLibrary.visibility = TextView.INVISIBLE

                    /*title set disabled*/
                    val etTitle = findViewById<EditText>(R.id.add_marketitem_title_et)
                    etTitle.isEnabled = false

                    /*set description disabled*/
                    val etDes = findViewById<EditText>(R.id.add_marketitem_shortdescription_et)
                    etDes.isEnabled = false

                    /*set price disabled*/
                    val etPrice = findViewById<EditText>(R.id.add_marketitem_price_et)
                    etPrice.isEnabled = false
                }
                // True when imagePath is null or empty, so the download runs only when a path is
                // stored; for example, an imagePath of "" shows the logo instead.
                val hasPicture = marketItem.imagePath?.isEmpty() ?: true
                if (!hasPicture) {
                    val storageRef = Firebase.storage.reference
                    WeNanoApp.instance.applicationContext
                    val ref = storageRef
                            .child(marketItem.imagePath)
                    // Resolves the stored path to a download URL asynchronously; Picasso loads it
                    // into the picture view only on success, and a failure leaves the view as it
                    // is.
                    ref.downloadUrl.addOnSuccessListener { uri ->
                        Picasso.get().load(uri).into(findViewById<ImageView>(R.id.add_marketitem_picture))
                        }
                } else {
                    val profImage = findViewById<ImageView>(R.id.add_marketitem_picture)
                    profImage.setImageResource(R.drawable.logo)
                }
            }
        }
    }

    /**
     * Attaches all click, focus and text handlers; onCreate calls it once, before setStyle.
     */
    fun linkListeners() {
        // Go back to previous activity
        val backBtn = findViewById<Button>(R.id.add_marketitem_back_btn)
        backBtn.setOnClickListener {
            finish()
        }

        val addFromCamera = findViewById<TextView>(R.id.add_marketitem_fromcamera_btn)
        addFromCamera.setOnClickListener {
            launchCamera()
        }

        val addFromLibrary = findViewById<TextView>(R.id.add_marketitem_fromlibrary_btn)
        addFromLibrary.setOnClickListener {
            launchGallery()
        }

        val sendBtn = findViewById<Button>(R.id.add_marketitem_confirm_btn)
        val price = findViewById<EditText>(R.id.add_marketitem_price_et)

        // Remove " Nano" while editing the price, add it back when focus leaves
        price.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // When the field loses focus the unit is added back, so "1.5" becomes "1.5 Nano".
                val value = price.text.toString()
                price.setText("$value Nano")
            } else {
                // When the field gains focus the suffix is removed, so "1.5 Nano" becomes "1.5"
                // for editing.
                val parsedPrice = price.text.toString().removeSuffix(" Nano")
                price.setText(parsedPrice)
            }
        }

        price.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {


            }

            // Each setText below fires this watcher again, so a rewritten value is checked again
            // until no rule matches.
            override fun afterTextChanged(editable: Editable?) {
                // Normalize leading "." and leading zeros in the price

                var selection = price.text.length
                // A lone "." becomes "0." with the cursor moved to the end.
                if (editable.toString() == ".") {
                    price.setText("0.")
                    price.setSelection(price.text.length)
                }

                // Leading zeros are dropped, keeping one "0" before a decimal point or when nothing
                // else remains. For example, "00" becomes "0".
                if (editable.toString().startsWith("00")) {
                    // Examples: "007" trims to "7"; "00.5" trims to ".5" and is written as "0.5";
                    // "000" trims to "" and is written as "0".
                    val trimmed = editable.toString().trimStart('0')
                    price.setText(if (trimmed.isEmpty() || trimmed.startsWith(".")) "0$trimmed" else trimmed)
                    price.setSelection(price.text.length)
                }

                // A leading zero followed by 1..10 is dropped, keeping the rest of the value
                for (i in 1..10) {
                    // Checks prefixes "01" through "09" and "010"; for example, "05" becomes "5"
                    // and "01.2" becomes "1.2".
                    if (editable.toString().startsWith("0$i")) {
                        price.setText(editable.toString().substring(1))
                        price.setSelection(price.text.length)
                    }
                }
            }

        })

        // Start complete process
        sendBtn.setOnClickListener {
            // A new listing cannot continue without an image; edits may keep the stored one.
            if (isNew && (!hasNewPicture)) {
                val status = findViewById<TextView>(R.id.add_marketitem_status)
                status.text = "Listing requires an image, add one before continuing"
            } else {
                // The title must be 4 to 50 characters and the short description 20 to 500
                // characters.
                if ((findViewById<EditText>(R.id.add_marketitem_title_et).text.length in 4..50) && (findViewById<EditText>(R.id.add_marketitem_shortdescription_et).text.length in 20..500)) {

                    // Removes the unit and parses the number; text that doesn't parse counts as
                    // 0.0, so "abc" or "0.005" both show the minimum-price error and stop here.
                    if ((price.text.toString().replace("Nano","").trim().toDoubleOrNull() ?: 0.0) < 0.01) {
                        price.error = "Minimum price is 0.01 Nano"
                        return@setOnClickListener
                    }

                    marketItem.title = findViewById<EditText>(R.id.add_marketitem_title_et).text.toString()
                    marketItem.description = findViewById<EditText>(R.id.add_marketitem_shortdescription_et).text.toString()
                    // The earlier check has already confirmed that this string parses as at least
                    // 0.01.
                    marketItem.price = price.text.toString().replace("Nano","").toDouble()

                    if (hasNewPicture) {
                        Log.d("MI", "UPDATE1")
                        // Uploads first so the item is saved with its new storage path; when the
                        // callback gets null, nothing is saved and no status is shown.
                        storePicture { optionalResult: String? ->
                            Log.d("MI", "UPDATE2")
                            if (optionalResult != null) {
                                Log.d("MI", "UPDATE3")
                                marketItem.imagePath = optionalResult
                                addOrUpdateItem()
                            }
                        }
                    } else {
                        addOrUpdateItem()
                    }

                } else {
                    val error = findViewById<EditText>(R.id.add_marketitem_title_et)
                    val errorDes = findViewById<EditText>(R.id.add_marketitem_shortdescription_et)
                    // Only one field gets an error at a time: the title when it is out of range,
                    // otherwise the description.
                    if (!(findViewById<EditText>(R.id.add_marketitem_title_et).text.length in 4..50)) {
                        error.error = "Between 4 and 50 characters"
                    } else {
                        errorDes.error = "Between 4 and 500 characters"
                    }
                }
            }
        }

        val remove = findViewById<TextView>(R.id.add_marketitem_remove)
        remove.setOnClickListener {
            // Removing marks the item inactive rather than deleting it, and the screen closes once
            // the update callback fires.
            marketItem.active = false
            fb.updateMarketItem(marketItem) {
                finish()
            }
        }
    }

    /**
     * Does nothing without a signed-in user. New items get a listing time and go to the paid
     * confirmation flow; existing items are written straight away and the screen closes.
     */
    fun addOrUpdateItem() {
        val cal = Calendar.getInstance()
        val user = UserManager.user
        if (user != null) {
            val addTime = cal.getTimeInMillis()

            if (isNew) {
                // Stored as seconds with a fraction, for example 12345 ms becomes 12.345.
                marketItem.timeOfListing = addTime/1000.0
                confirmItemListing()
            } else {
                Log.d("MI", "UPDATE5")
                fb.updateMarketItem(marketItem) {
                    finish()
                }
            }
        }
    }

    /**
     * Adds the item first; only inside its callback does it build the announcement message that
     * points to marketItemID, post it to the spot and to the shared feed under the spot's title,
     * and close the screen.
     */
    fun addListing() {
        val cal = Calendar.getInstance()
        val user = UserManager.user
        if (user != null) {
            val addTime = cal.getTimeInMillis()
            fb.addMarketItem(marketItem) {
                val marketItemMessageID = UUID.randomUUID().toString()
                // Each announcement gets a fresh random UUID as its message id.
                val message = SpotMessage(marketItemMessageID,
                        marketItem.spotID,
                        marketItem.seller,
                        false,
                        false,
                        false,
                        "Selling ${marketItem.title} for ${marketItem.price} Nano",
                        false,
                        false,
                        "",
                        "",
                        true,
                        marketItem.marketItemID,
                        false,
                        false,
                        marketItem.seller,
                        user.nickName,
                        0.0,
                        "",
                        "",
                        "",
                        addTime/1000.0,
                        false,
                        false,
                        false,
                        "",
                        "",
                        "",
                        "")

                fb.addSpotMessage(message)
                fb.addSpotMessageAll(message, spot.title)
                finish()
            }
        }
    }

    /**
     * Shows a centered popup over a dimmed screen asking to pay the listing fee. Confirming checks
     * the account balance before paying, and any dismissal clears the dim.
     */
    fun confirmItemListing() {
        val viewGroup = window.decorView.rootView as ViewGroup
        // Adds a black overlay at half strength; the dismiss listener below removes it.
        applyDim(viewGroup, 0.5f)
        val layout = layoutInflater.inflate(com.obneren.WeNanoLight.R.layout.popup_confirm, null)

        val confirmationPopupWindow = PopupWindow(layout)
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        // The popup takes 85% of the screen width, for example 918 px on a 1080 px wide display.
        val width = (displayMetrics.widthPixels * 0.85).toInt()

        confirmationPopupWindow.width = width
        confirmationPopupWindow.setOnDismissListener { clearDim(viewGroup) }

        val confirmationDes = layout.findViewById<TextView>(com.obneren.WeNanoLight.R.id.confirmpopup_description)
        confirmationDes.text = "Do you want to pay 0.001 Nano to list this item for sale now?"
        val btn = layout.findViewById<Button>(com.obneren.WeNanoLight.R.id.confirmpopup_confirm_btn)
        btn.setOnClickListener {
            val user = UserManager.user
            if (user != null) {
                val amountPayed = 0.001
                // Disabled while the balance request is pending so repeated taps don't start more
                // requests; it is turned back on when the reply arrives.
                btn.isEnabled = false
                nodeRequest.accountInfo(user.accountID) {
                    btn.isEnabled = true
                    // Nothing is shown when no account info comes back or its error field has
                    // text.
                    if (it != null && it.error == "") {
                        if (it.balanceNANO < amountPayed) {
                            val status = findViewById<TextView>(R.id.add_marketitem_status)
                            status.text = "Listing failed, balance too low"
                        } else {
                            // The popup is dismissed only after the payment starts, which also
                            // clears the dim.
                            payListingFee()
                            confirmationPopupWindow.dismiss()
                        }
                    }
                }
            }
        }
        val cancel = layout.findViewById<Button>(com.obneren.WeNanoLight.R.id.confirmpopup_cancel_btn)
        cancel.setOnClickListener {
            confirmationPopupWindow.dismiss()
        }

        // An outside-touchable, focusable popup closes on taps outside it and on the back key.
        confirmationPopupWindow.isOutsideTouchable = true
        confirmationPopupWindow.isFocusable = true

        confirmationPopupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Popup elevation is only available from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            confirmationPopupWindow.elevation = 10.0F
        }

        // Enter and exit transitions on PopupWindow are only available from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            confirmationPopupWindow.enterTransition = Slide(Gravity.TOP)
            confirmationPopupWindow.exitTransition = Slide(Gravity.RIGHT)

        }

        TransitionManager.beginDelayedTransition(findViewById<ScrollView>(R.id.activity_listitem))
        confirmationPopupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
        confirmationPopupWindow.showAtLocation(findViewById<ScrollView>(R.id.activity_listitem), Gravity.CENTER, 0, 0)
    }

    /**
     * Needs a signed-in user and a stored seed, otherwise it does nothing. After authentication
     * succeeds it sends the fee with the private key at index 0 of the seed. A successful send
     * writes a transaction and an activity record and then calls addListing; a failure only
     * updates the status text.
     */
    fun payListingFee() {
        val user = UserManager.user
        if (user != null) {
            val seed = WeNanoApp.sPrefs.seed
            if (seed != null) {
                val amountPayed = 0.001

                authenticationHelper.beginAuthentication() { it ->
                    if (it) {
                        // The amount is built from the string "0.001" to avoid binary rounding
                        // from the double; setScale(4, DOWN) gives 0.0010.
                        transactionHelper.send(user.accountID, "nano_3wenanohnrowkhich3ushzx9h7o9jq1dr5s8gfn1o1exo9qykirhwtu3d73k", BigDecimal(amountPayed.toString()).setScale(4, RoundingMode.DOWN), NanoKeys.createPrivateKey(seed, 0)) {
                            if (it.sent) {
                                val text = it.hash
                                // The returned block hash identifies the transaction, and the time
                                // is stored in seconds to match the other timestamps.
                                fb.addTransactionToDB(Transaction(user.accountID, text, false, true, user.accountID, "nano_3wenanohnrowkhich3ushzx9h7o9jq1dr5s8gfn1o1exo9qykirhwtu3d73k", user.nickName, "WeNano", amountPayed, "Payed listing fee", System.currentTimeMillis() / 1000.0, "", "send", "market", false))
                                // The activity id joins the transaction hash and the account id,
                                // for example "<hash><accountID>".
                                fb.addActivityToDB(Activity("$text${user.accountID}", "", user.accountID, "market", user.accountID, "nano_3wenanohnrowkhich3ushzx9h7o9jq1dr5s8gfn1o1exo9qykirhwtu3d73k", "Listed item at ${spot.title}", marketItem.title, "${marketItem.price} Nano",System.currentTimeMillis() / 1000.0, false, false, true, "Listed item at ${spot.title}", "", ""))
                                addListing()

                            } else {
                                val status = findViewById<TextView>(R.id.add_marketitem_status)
                                status.text = "Send failed with error ${it.error}"
                            }
                        }
                    } else {
                        val status = findViewById<TextView>(R.id.add_marketitem_status)
                        status.text = "Authentication failed"
                    }
                }
            }
        }
    }

    /**
     * Opens the in-app camera screen, which returns the image location as a "path" string extra.
     */
    private fun launchCamera() {
        val intent = Intent(this, CameraXActivity::class.java)
        startActivityForResult(intent, GET_CAMERA_REQUEST)
    }


    /**
     * Opens a system chooser for any image content; the result comes back under
     * PICK_IMAGE_REQUEST.
     */
    private fun launchGallery() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent,"Select Picture"), PICK_IMAGE_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("RUNNING ACT", "MESSAGE")

        // A cancelled or failed pick leaves the current picture and hasNewPicture unchanged.
        if (resultCode != RESULT_OK) {
            Log.d("ACTRESULT", "FAILED")
            return
        }



        if (requestCode == PICK_IMAGE_REQUEST) {

            Log.d("ACT", "PICTURE TAKEN ${data?.data}")

            // A gallery result with no Uri is ignored.
            if (data == null || data.data == null) {
                Log.d("RUNNING ACT", "2")
                return
            } else {
                if (data.data == null) {
                    return
                }
                picturePath = data.data
                Log.d("PICTUREPATH", picturePath.toString())

                val imageView = findViewById<ImageView>(com.obneren.WeNanoLight.R.id.add_marketitem_picture)
                imageView.setImageURI(picturePath)
                // Marks the picture for upload on the next confirm.
                hasNewPicture = true
                Log.d("RUNNING ACT", picturePath.toString())
            }

        } else if (requestCode == GET_CAMERA_REQUEST) {

            val path = data?.getStringExtra("path")
            Log.d("PICTUREPATH", path ?: "No Path")

            path?.let {
                // The camera's path string is parsed into a Uri so that it can be shown and
                // decoded the same way as a gallery Uri.
                picturePath = Uri.parse(it)
                val imageView = findViewById<ImageView>(com.obneren.WeNanoLight.R.id.add_marketitem_picture)
                imageView.setImageURI(picturePath)
                hasNewPicture = true
            }

        }
    }

    /**
     * Decodes picturePath, compresses it, uploads it and reports the storage path through
     * completion, or null on a decode or upload failure. With no signed-in user it returns without
     * calling completion.
     */
    internal fun storePicture(completion: (String?) -> Unit) {
        val user = UserManager.user ?: return

        val path = picturePath ?: run {
            Log.d("MI", "UPDATE7")
            completion(null)
            return
        }

        Log.d("MI", "UPDATE8")

        var bitmap: Bitmap? = null

        try {
            // Uses ImageDecoder from API 28 and the MediaStore bitmap loader on older versions.
            bitmap = if (Build.VERSION.SDK_INT >= 28) {
                val source = ImageDecoder.createSource(contentResolver,path)
                ImageDecoder.decodeBitmap(source)
            } else {
                MediaStore.Images.Media.getBitmap(contentResolver, picturePath)
            }

        } catch (e: IOException) {
            Log.d("MI", "UPDATE9")
            completion(null)
            e.printStackTrace()
        }
        if (bitmap != null) {
            Log.d("MI", "UPDATE10")
            // Compresses at JPEG quality 25 to keep the upload small.
            val data = compressBitmap(bitmap, 25)
            Log.d("MI", "UPDATE20")

            val metadata = storageMetadata {
                contentType = "application/octet-stream"
            }
            Log.d("TAG", marketItem.marketItemID)

            // The object name is taken from marketItemID, so uploading again for the same item
            // writes to the same path.
            val storageRef = storageReference?.child("marketItem/${marketItem.marketItemID}.png")

            val uploadTask = storageRef?.putBytes(data)
            Log.d("MI", "UPDATE22")
            // Asks for the download URL only after the upload finishes; a failed upload rethrows
            // its exception, so the chained task fails too.
            val urlTask = uploadTask?.continueWithTask { task ->
                Log.d("MI", "UPDATE21")
                if (!task.isSuccessful) {
                    task.exception?.let {
                        Log.d("MI", "UPDATE13")
                        completion(null)
                        throw it
                    }
                }
                storageRef!!.downloadUrl
            }
            urlTask?.addOnCompleteListener { task ->
                Log.d("MI", "UPDATE24")
                if (task.isSuccessful) {
                    val downloadUri = task.result
                    Log.d("MI", "UPDATE11")
                    // Passes the object's storage path rather than the URL, and setStyle later
                    // resolves that path to a download URL.
                    completion(storageRef!!.path)
                } else {
                    Log.d("MI", "UPDATE15")
                    completion(null)
                }
            }?.addOnFailureListener { }
        }
    }
    /**
     * Encodes the bitmap as JPEG in memory at the given quality, from 0 to 100, and returns the
     * bytes.
     */
    private fun compressBitmap(bitmap: Bitmap, quality: Int): ByteArray {
        val bos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG,quality, bos)
        return bos.toByteArray()
    }

    /***
     * Dims the given view group with a black overlay
     ***/

    fun applyDim(parent: ViewGroup, dimAmount: Float) {
        val dim = ColorDrawable(Color.BLACK)
        dim.setBounds(0, 0, parent.width, parent.height)
        // The fraction becomes an alpha value, for example 0.5 gives 255 * 0.5 = 127.5, truncated
        // to 127.
        dim.alpha = (255 * dimAmount).toInt()

        val overlay = parent.overlay
        overlay.add(dim)
    }

    fun clearDim(parent: ViewGroup) {
        val overlay = parent.overlay
        // Removes every drawable from the overlay, not just the one added by applyDim.
        overlay.clear()

    }

    /**
     * Writes marketItem and then spot; the parcel constructor must read them back in the same
     * order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(marketItem, flags)
        parcel.writeParcelable(spot, flags)
    }
    /**
     * The creator that the Parcelable contract requires; it rebuilds instances through the parcel
     * constructor.
     */
    companion object CREATOR : Parcelable.Creator<ListItemActivity> {
        override fun createFromParcel(parcel: Parcel): ListItemActivity {
            return ListItemActivity(parcel)
        }


        override fun newArray(size: Int): Array<ListItemActivity?> {
            return arrayOfNulls(size)
        }
    }
    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Runs the no-argument constructor first, then restores the two objects in the order
     * writeToParcel wrote them; the !! throws when either one is missing.
     */
    constructor(parcel: Parcel) : this() {
        marketItem = parcel.readParcelable(MarketItem::class.java.classLoader)!!
        spot = parcel.readParcelable(Spot::class.java.classLoader)!!
    }
}
