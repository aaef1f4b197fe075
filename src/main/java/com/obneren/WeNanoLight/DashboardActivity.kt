/*
 * Shows the signed-in user's home screen: profile picture, nickname, editable status, Nano balance
 * and a list of activity records, and opens a detail popup when a record is tapped. onCreate
 * builds the list and wires the buttons once. onStart sends signed-out users to StartActivity;
 * otherwise it redraws the header, starts the activity subscription and asks the node for the
 * balance. onResume asks again for the balance and for pending blocks, and onStop removes the
 * subscription. Each helper reads the cached user from UserManager.user and does nothing when it
 * is null, and the popup shows text at once while pictures and names arrive later from Firebase
 * callbacks that write into the already-shown view.
 */
package com.obneren.WeNanoLight

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroupOverlay
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import android.transition.Slide
import androidx.transition.TransitionManager

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.rotilho.jnano.commons.NanoAmount
import com.rotilho.jnano.commons.NanoUnit
import com.squareup.picasso.Picasso
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.RPCApiHelper
import com.obneren.WeNanoLight.Helpers.TransactionHelper
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.ListenerManager
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.ViewComponents.ActivityList
import com.obneren.WeNanoLight.maps.NanoSpotsMapsActivity

import kotlinx.android.synthetic.main.activity_dashboard.*

class DashboardActivity : AppCompatActivity() {

    // Database helper used by the activity subscription, status saving and the popup's person,
    // spot and business lookups.
    val fb = FirebaseHelper()
    private lateinit var auth: FirebaseAuth
    // Built with this activity when the instance is constructed; account info and pending requests
    // answer through callbacks.
    private val nodeRequest = RPCApiHelper(this)
    // True when the launching intent carried FromMap; the map button then finishes this screen
    // instead of opening a new map task.
    private var fromMap = false
    // Wraps the activities list object below, so both refer to the same records.
    lateinit var adapter: ActivityList
    private lateinit var linearLayoutManager: LinearLayoutManager
    // Last record tapped in the list, stored just before its popup opens.
    var activity: Activity? = null
    val transactionHelper = TransactionHelper(this)
    // onStop removes whatever subscription is stored here.
    var activityListener: ListenerRegistration? = null
    var activities = arrayListOf<Activity>()

    // Builds the list once per instance; tapping a row stores the record in activity and opens its
    // popup.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        // Keeps the keyboard closed on entry even though the status field is editable.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        auth = FirebaseAuth.getInstance()
        // Defaults to false when the extra is missing.
        fromMap = intent.getBooleanExtra("FromMap", false)

        linearLayoutManager = LinearLayoutManager(this)
        activities_list.layoutManager = linearLayoutManager
        adapter = ActivityList(activities)
        adapter.setOnItemClick {
            Log.d("ActivityInDash", it.title)
            activity = it
            newActivityPopup(it)
        }
        activities_list.adapter = adapter
        // Button handlers are attached only here, so stopping and restarting the screen never adds
        // them twice.
        handleListeners()
    }

    override fun onStart() {
        super.onStart()
        val currentUser = auth.currentUser
        // With no signed-in user, finishAffinity closes this screen and those below it in the task
        // before StartActivity opens, and none of the header work runs.
        if(currentUser == null){
            finishAffinity()
            val intent = Intent(this, StartActivity::class.java)
            startActivity(intent)
        } else {
            // The update button starts hidden; the status field's focus listener shows it only
            // while the field is focused.
            dashboard_updatestatus_btn.visibility = View.GONE
            // Balance visibility follows the stored hideBalance preference, which the eye button
            // toggles.
            account_text.visibility = if (!WeNanoApp.sPrefs.hideBalance) View.VISIBLE else View.GONE
            addStyle()
            updateStyle()
            ListenerManager.listener.startPendingListener()
            // On a fresh start onResume requests the balance again right after this.
            getBalance()
            hideKeyboard(dashboard_status_et)
            dashboard_status_et.clearFocus()
        }
    }

    // onRestart runs before onStart, so after a restart the style and balance steps run twice;
    // the activity listener is added by onStart only.
    override fun onRestart() {
        super.onRestart()
        updateStyle()
        getBalance()
        hideKeyboard(dashboard_status_et)
        dashboard_status_et.clearFocus()
    }

    // Runs each time the screen comes to the front, so pending blocks and the balance are
    // refreshed even without a full restart.
    override fun onResume() {
        super.onResume()
        getPendingBlocks()
        getBalance()
    }

    override fun onStop() {
        // Pairs with the subscription that addStyle starts from onStart, so no records are
        // listened to while the screen is hidden.
        super.onStop()
        //Stop Listeners
        activityListener?.remove()
    }

    // Back moves the whole task behind other apps and finishes this screen rather than returning
    // to a previous one.
    override fun onBackPressed() {
        this.moveTaskToBack(true)
        finish()
        super.onBackPressed()
    }

    // Fills the nickname and status from the cached user: an empty status shows a hint and the Set
    // Status label, any other status fills the field and shows Update Status.
    fun addStyle(){
        val user = UserManager.user
        if (user != null) {
            // Clips the picture to its view outline, so a rounded background shape trims it.
            dashboard_person_image.clipToOutline = true

            dashboard_username.text = user.person.nickName

            //set status
            if(user.person.status == ""){
                dashboard_status_et.hint = "You have not set a status"
                dashboard_updatestatus_btn.text = "Set Status"
            } else {
                dashboard_updatestatus_btn.text = "Update Status"
                dashboard_status_et.setText(user.person.status)
            }
            // Reached on each signed-in onStart with a loaded user, which is why onStop removes
            // the subscription.
            listenToActivities()
        }
    }

    // Chooses the header picture: a bundled drawable when the user prefers an avatar or has no
    // uploaded small image, otherwise the uploaded image fetched by download URL and drawn by
    // Picasso.
    fun updateStyle(){
        val user = UserManager.user
        if (user != null) {
            val storage = Firebase.storage
            val storageRef = storage.reference
            val ctx = WeNanoApp.instance.applicationContext

            if(user.person.useAvatar || user.person.imageSmall == ""){
                // The avatar key is matched in lowercase against drawable names; an empty key
                // keeps the alien drawable, and a key with no matching resource makes
                // getIdentifier return 0.
                val sdrawable = user.person.avatarKey.toLowerCase()
                var drawableID = R.drawable.alien
                if (sdrawable != "") {
                    drawableID = ctx.resources.getIdentifier(sdrawable, "drawable", ctx.packageName)
                }
                dashboard_person_image.setImageResource(drawableID)
            } else {
                val fileRef = storageRef.child(user.person.imageSmall)
                // The URL arrives asynchronously and no failure listener is set, so on failure the
                // previous picture stays.
                fileRef.downloadUrl.addOnSuccessListener { uri ->
                    Picasso.get()
                        .load(uri)
                        .into(dashboard_person_image)

                }
            }

        }
    }

    // Requests account info for the user's account and writes the balance text in the callback; a
    // null reply leaves the text unchanged.
    fun getBalance(){
        val user = UserManager.user
        if(user != null){
            nodeRequest.accountInfo(user.accountID) {
                if(it != null){
                    if(it.error != ""){
                        // An account the node reports as Account not found is shown as zero; any
                        // other non-empty error text shows No connection.
                        if(it.error == "Account not found") account_text.text = "0.0 Nano"
                        else account_text.text = "No connection"
                    } else {
                        // A balance of 1.23456789 is shown as 1.234568 Nano after rounding to six
                        // decimals.
                        Log.d("NewBALANCE", round(it.balanceNANO, 6).toString())
                        account_text.text = round(it.balanceNANO, 6).toString() + " Nano"
                    }
                }
            }
        }
    }

    // Passes 0.0001 Nano, converted to raw units as a string, as the node's threshold argument,
    // with a handler bound to this activity.
    fun getPendingBlocks(){
        val user = UserManager.user
        if(user != null){
            nodeRequest.getPending(user.accountID, NanoAmount.of("0.0001", NanoUnit.NANO).toRaw().toString(), PendingResponseHandler(this))
        }
    }

    private fun listenToActivities() {
        // ListenActivitiesHandler keeps the registration, fills the list and sets the taps.
        fb.listenToActivities(ListenActivitiesHandler(this))
    }

    // Closes the soft keyboard tied to the view's window token.
    private fun hideKeyboard(view: View) {
        val inputMethodManager = getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    // Called once from onCreate to wire every dashboard button.
    fun handleListeners(){
        dashboard_hidebalance_btn.setOnClickListener {
            // The preference is flipped and stored first, so the next onStart reads the same
            // choice.
            WeNanoApp.sPrefs.hideBalance = !WeNanoApp.sPrefs.hideBalance
            account_text.visibility = if(!WeNanoApp.sPrefs.hideBalance) View.VISIBLE else View.GONE
        }
        // The update button is visible only while the status field has focus; clearFocus after
        // saving hides it again.
        dashboard_status_et.setOnFocusChangeListener { view, hasFocus ->
            if(hasFocus) {
                dashboard_updatestatus_btn.visibility = View.VISIBLE
            } else {
                dashboard_updatestatus_btn.visibility = View.GONE
            }

        }
        // Saving copies the field text into the cached person, writes that person to the database
        // and redraws the status as addStyle does; an empty text clears the status.
        dashboard_updatestatus_btn.setOnClickListener {
            val user = UserManager.user
            if (user != null) {
                //update status in db
                val newstatus = dashboard_status_et.text.toString()

                user.person.status = newstatus
                //update userobj and ui
                fb.updatePersonToDB(user.person)

                //set status
                if(newstatus == ""){
                    dashboard_status_et.hint = "You have not set a status"
                    dashboard_updatestatus_btn.text = "Set Status"
                } else {
                    dashboard_updatestatus_btn.text = "Update Status"
                    dashboard_status_et.setText(user.person.status)
                }
                hideKeyboard(dashboard_status_et)
                dashboard_status_et.clearFocus()
            }

        }
        dashboard_gotoprofile_btn.setOnClickListener {
            val intent = Intent(this, ProfileActivity::class.java)
            startActivity(intent)
        }
        dashboard_map_btn.setOnClickListener {
            // Opened with FromMap, this screen just finishes; otherwise the map starts in a fresh
            // task that clears the current one, this screen included.
            if(!fromMap){
                val intent = Intent(this, NanoSpotsMapsActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
            } else finish()
        }
        dashboard_wallet_btn.setOnClickListener {
            val intent = Intent(this, WalletActivity::class.java)
            startActivity(intent)
        }

        dashboard_people_btn.setOnClickListener {
            val intent = Intent(this, PeopleActivity::class.java)
            startActivity(intent)
        }
        dashboard_spotchat_btn.setOnClickListener {
            val intent = Intent(this, ChatlistActivity::class.java)
            startActivity(intent)
        }

    }
    // Builds and shows a detail popup for one record: title, message and explorer link are set at
    // once, while pictures and the transfer line are filled by later callbacks into popupView.
    fun newActivityPopup(activity: Activity){
        val storage = Firebase.storage
        val storageRef = storage.reference
        val container = window.decorView.rootView as ViewGroup
        // Half-strength black over the whole window; the dismiss listener below removes it.
        applyDim(container, 0.5f)

        val inflater: LayoutInflater = this.layoutInflater
        val popupView: View = inflater.inflate(R.layout.popup_activity, null)
        val activityPopup = PopupWindow(popupView)

        val displayMetrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels
        val percent = 0.85
        // Width is 85% of the screen, for example 918 pixels on a 1080-pixel-wide display; height
        // is set to wrap content just before showing.
        activityPopup.width = (width * percent).toInt()

        activityPopup.setOnDismissListener{
            clearDim(container)
        }

        val title = popupView.findViewById<TextView>(R.id.activitypopup_title)
        title.text = activity.title

        val message = popupView.findViewById<TextView>(R.id.activitypopup_message)
        message.text = activity.message

        val typepopupView = popupView.findViewById<TextView>(R.id.activitypopup_newtransaction_btn)
        // The transfer line is hidden by default and shown again only for transaction records.
        typepopupView.visibility = View.GONE

        //Back Button
        val popupBackBtn = popupView.findViewById<Button>(R.id.activitypopup_back_btn)
        popupBackBtn.setOnClickListener {
            activityPopup.dismiss()
        }

        val popupExplorerBtn = popupView.findViewById<TextView>(R.id.activitypopup_explorer_btn)
        popupExplorerBtn.setOnClickListener {
            // substringBefore keeps the part of the ID before the first nano, so ID abc123nano_x
            // links to block/abc123, and an ID without nano is used whole.
            val url = Consts.explorer + "block/" + activity.ID.substringBefore("nano")
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
        }

        // The record's own picture lives under activities/ID/image; an empty image name hides the
        // view, and a failed download writes an error onto the transfer line.
        val loadActivityImage: () -> Unit = {
            val receiver_image = popupView.findViewById<ImageView>(R.id.activitypopup_receiver_image)
            if(activity.image == ""){
                receiver_image.visibility = View.GONE
            }else {
                // Reference to an image file in Firebase Storage
                val reference = storageRef.child("activities/"+activity.ID+"/"+activity.image)
                // Caps the download at 1 MB; Firebase Storage fails larger files, which reaches
                // the failure listener.
                val ONE_MEGABYTE: Long = (1024 * 1024).toLong()
                reference.getBytes(ONE_MEGABYTE).addOnSuccessListener { img ->
                    val bmp = BitmapFactory.decodeByteArray(img, 0, img.size)
                    receiver_image.setImageBitmap(bmp)
                }.addOnFailureListener {
                    val receiverViewPopup = popupView.findViewById<TextView>(R.id.activitypopup_newtransaction_btn)
                    receiverViewPopup.text = "ERROR loading image"
                }
            }
        }
        Log.d("ACTIVITY", activity.type)
        loadActivityImage()
        ActivityImageLoader(activity, popupView, storageRef)()
        // Type matching ignores case; unmatched types keep only the title, message, explorer link
        // and record picture.
        when(activity.type.toLowerCase()){
            "transaction" -> {
                val transactionButton = popupView.findViewById<TextView>(R.id.activitypopup_newtransaction_btn)
                transactionButton.visibility = View.VISIBLE

                // Incoming when the receiver is the user's own account: the sender is looked up
                // and the receiver picture hidden.
                if(activity.receiver == activity.userAccount ){
                    fb.getPersonFromDB(activity.sender) { person ->
                        val sender_image = popupView.findViewById<ImageView>(R.id.activitypopup_sender_image)
                        val receiver_image = popupView.findViewById<ImageView>(R.id.activitypopup_receiver_image)
                        val transactionBtn = popupView.findViewById<TextView>(R.id.activitypopup_newtransaction_btn)
                        // The stored amount reads "+1.5 Nano"; its number is shown, so this gives "1.5".
                        val balance = activity.amount.trimStart('+', '-').removeSuffix(" Nano")
                        receiver_image.visibility = View.GONE
                        // The plus sign is added here, so the line reads +1.5 Nano before the
                        // sender's name is known.
                        transactionBtn.text = "💸 +${balance} Nano"
                        // The handler gets the person before the null check, so it also runs for a
                        // missing person.
                        PersonPopupHandler(this, popupView, activityPopup, activity)(person)
                        if(person == null) return@getPersonFromDB
                        // Without an uploaded picture the sender view is hidden and the name is
                        // added at once; otherwise the name appears after the download, and a
                        // failed download shows the avatar drawable and an error text instead.
                        if(person.imageSmall == ""){
                            sender_image.visibility = View.GONE
                            transactionBtn.text = "💸 +${balance} Nano ⭢ ${person.nickName}"
                        } else {
                            val reference = storageRef.child(person.imageSmall)
                            val ONE_MEGABYTE: Long = 1024 * 1024
                            reference.getBytes(ONE_MEGABYTE).addOnSuccessListener { img ->
                                val bmp = BitmapFactory.decodeByteArray(img, 0, img.size)
                                sender_image.setImageBitmap(bmp)
                                transactionBtn.text = "💸 +${balance} Nano ⭢ ${person.nickName}"
                            }.addOnFailureListener {
                                val noimage = resources.getIdentifier(person.avatarKey.toLowerCase(), "drawable", packageName)
                                sender_image.setImageResource(noimage)
                                transactionBtn.text = "ERROR loading image"
                            }
                        }
                    }

                } else {
                    // Outgoing: the receiver is looked up, the sender picture hidden, and the
                    // minus-signed transfer text is written only once the person is found.
                    fb.getPersonFromDB(activity.receiver) { person ->
                        val sender_image = popupView.findViewById<ImageView>(R.id.activitypopup_sender_image)
                        val receiver_image = popupView.findViewById<ImageView>(R.id.activitypopup_receiver_image)
                        val transactionBtn = popupView.findViewById<TextView>(R.id.activitypopup_newtransaction_btn)
                        // Same as the incoming branch; "-2.0 Nano" shows as "2.0".
                        val balance = activity.amount.trimStart('+', '-').removeSuffix(" Nano")
                        sender_image.visibility = View.GONE
                        // As in the incoming branch, the binder runs even when the person is null.
                        ActivityPopupPersonBinder(this, popupView, activityPopup, activity)(person)
                        if(person == null) return@getPersonFromDB
                        if(person.imageSmall == ""){
                            receiver_image.visibility = View.GONE
                            transactionBtn.text = "💸 -${balance} Nano ⭢ ${person.nickName}"
                        } else {
                            val reference = storageRef.child(person.imageSmall)
                            val ONE_MEGABYTE: Long = 1024 * 1024
                            reference.getBytes(ONE_MEGABYTE).addOnSuccessListener { img ->
                                val bmp = BitmapFactory.decodeByteArray(img, 0, img.size)
                                receiver_image.setImageBitmap(bmp)
                                transactionBtn.text = "💸 -${balance} Nano ⭢ ${person.nickName}"
                            }.addOnFailureListener {
                                val noimage = resources.getIdentifier(person.avatarKey.toLowerCase(), "drawable", packageName)
                                receiver_image.setImageResource(noimage)
                                transactionBtn.text = "ERROR loading image"
                            }
                        }
                    }
                }

            }
            "spot", "charity" -> {
                // Spot and charity records look up whichever side is not the user; when neither
                // side is the user, no spot is loaded.
                if (activity.receiver == activity.userAccount ){
                    //From spot to user
                    fb.getSpot(activity.sender) { spot ->
                        if(spot == null || spot.spotAccount == "") return@getSpot
                        // Reached only for a found spot with a non-empty account; a failed picture
                        // download leaves the sender view as it is.
                        SpotPopupBinder(this, popupView, activityPopup)(spot)
                        val sender_image = popupView.findViewById<ImageView>(R.id.activitypopup_sender_image)
                        if(spot.spotImage == ""){
                            sender_image.visibility = View.GONE
                        } else {
                            // Reference to an image file in Firebase Storage
                            val reference = storageRef.child(spot.spotImage)
                            val ONE_MEGABYTE: Long = 1024 * 1024
                            reference.getBytes(ONE_MEGABYTE).addOnSuccessListener { img ->
                                val bmp = BitmapFactory.decodeByteArray(img, 0, img.size)
                                sender_image.setImageBitmap(bmp)
                            }.addOnFailureListener {
                            }
                        }
                    }

                } else if (activity.sender == activity.userAccount) {
                    // From User to spot
                    fb.getSpot(activity.receiver) { spot ->
                        if(spot == null || spot.spotAccount == "") return@getSpot
                        // Mirrors the incoming case, except that a failed download hides the
                        // receiver picture.
                        SpotPopupBinder(this, popupView, activityPopup)(spot)
                        val receiver_image = popupView.findViewById<ImageView>(R.id.activitypopup_receiver_image)
                        if(spot.spotImage == ""){
                            receiver_image.visibility = View.GONE
                        } else {
                            //Finding image
                            val reference = storageRef.child(spot.spotImage)
                            val ONE_MEGABYTE: Long = 1024 * 1024
                            reference.getBytes(ONE_MEGABYTE).addOnSuccessListener { img ->
                                val bmp = BitmapFactory.decodeByteArray(img, 0, img.size)
                                receiver_image.setImageBitmap(bmp)
                            }.addOnFailureListener {
                                receiver_image.visibility = View.GONE
                            }
                        }
                    }
                }
            }
            "business", "promotion" -> {
                // Business pictures live under businesses/account/image, using the record's sender
                // or receiver account for the path.
                if(activity.receiver == activity.userAccount){
                    //From business to user
                    fb.getBusinessByAccount(activity.sender) { business ->
                        BusinessPopupHandler(this, popupView, activityPopup, activity)(business)
                        // BusinessPopupHandler runs before this check, so it also sees a null
                        // business; the outgoing branch below calls no handler.
                        if(business == null) return@getBusinessByAccount
                        val sender_image = popupView.findViewById<ImageView>(R.id.activitypopup_sender_image)
                        if(business.image == ""){
                            sender_image.visibility = View.GONE
                        } else {
                            // Reference to an image file in Firebase Storage
                            val reference = storageRef.child("businesses/"+activity.sender+"/"+business.image)
                            val ONE_MEGABYTE: Long = 1024 * 1024
                            reference.getBytes(ONE_MEGABYTE).addOnSuccessListener { img ->
                                val bmp = BitmapFactory.decodeByteArray(img, 0, img.size)
                                sender_image.setImageBitmap(bmp)
                            }.addOnFailureListener {
                                sender_image.visibility = View.GONE
                            }
                        }
                    }

                } else if(activity.sender == activity.userAccount){
                    //From user to business
                    fb.getBusinessByAccount(activity.receiver) { business ->
                        if(business == null) return@getBusinessByAccount
                        // A failed download here leaves the receiver view unchanged.
                        val receiver_image = popupView.findViewById<ImageView>(R.id.activitypopup_receiver_image)
                        if(business.image == ""){
                            receiver_image.visibility = View.GONE
                        } else {
                            // Reference to an image file in Firebase Storage
                            val reference = storageRef.child("businesses/"+activity.receiver+"/"+business.image)
                            val ONE_MEGABYTE: Long = 1024 * 1024
                            reference.getBytes(ONE_MEGABYTE).addOnSuccessListener { img ->
                                val bmp = BitmapFactory.decodeByteArray(img, 0, img.size)
                                receiver_image.setImageBitmap(bmp)
                            }.addOnFailureListener {
                            }
                        }

                    }
                }
            }
        }

        // Outside touches and focus let a tap outside or back dismiss the popup, which fires the
        // dismiss listener and clears the dim.
        activityPopup.isOutsideTouchable = true
        activityPopup.isFocusable = true
        // Transparent background, so only the inflated layout is drawn.
        activityPopup.setBackgroundDrawable(ColorDrawable(0))
        // Elevation needs API 21 and popup transitions need API 23, so older devices show the
        // popup without shadow or slide.
        if (Build.VERSION.SDK_INT >= 21) {
            activityPopup.elevation = 10.0F
        }
        if (Build.VERSION.SDK_INT >= 23) {
            activityPopup.enterTransition = Slide(Gravity.TOP)
            activityPopup.exitTransition = Slide(Gravity.RIGHT)
        }

        // Animates the next layout change of the dashboard root.
        TransitionManager.beginDelayedTransition(dashboard_activity)

        activityPopup.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Shown centered; callbacks started above may complete after this and update the visible
        // popup.
        activityPopup.showAtLocation(dashboard_activity, Gravity.CENTER, 0, 0)

    }

    // Adds a black drawable sized to the parent's current width and height to its overlay; alpha
    // is 255 times dimAmount, so 0.5 gives 127.
    fun applyDim(parent: ViewGroup, dimAmount: Float) {
        val dim: Drawable = ColorDrawable(Color.BLACK)
        dim.setBounds(0, 0, parent.width, parent.height)
        dim.alpha = (255 * dimAmount).toInt()
        val overlay: ViewGroupOverlay = parent.overlay
        overlay.add(dim)
    }

    // Clears every drawable in the parent's overlay, not only the dim.
    fun clearDim(parent: ViewGroup) {
        val overlay: ViewGroupOverlay = parent.getOverlay()
        overlay.clear()
    }

    // Multiplies by 10 to the power decimals, rounds with rint, which sends exact halves to the
    // even neighbour, and divides back: 2.5 with 0 decimals gives 2.0, 1.23456789 with 6 gives
    // 1.234568, and zero or negative decimals leave p at 1.
    private fun round(value: Double, decimals: Int): Double {
        var p = 1.0
        for (i in 0 until decimals) p *= 10.0
        return Math.rint(value * p) / p
    }

}
