/*
 * Shows one Person's profile, read from the launching Intent under "person": their image,
 * nickname, contact status with the current user, and their list of activities. onCreate reads the
 * person, binds an ActivityList adapter to the RecyclerView and wires the buttons. onStart runs
 * addStyle and then updateStyle, which reloads the image, contact state and activities through
 * FirebaseHelper callbacks. Tapping an activity opens newActivityPopup, which dims the window with
 * applyDim, fills a PopupWindow according to the activity's type, and removes the dim on dismiss.
 * The class is also Parcelable, and it carries only the person field.
 */
package com.obneren.WeNanoLight

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroupOverlay
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import android.transition.Slide
import androidx.transition.TransitionManager
import com.google.android.libraries.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.squareup.picasso.Picasso
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.ViewComponents.ActivityList
import kotlinx.android.synthetic.main.activity_contact.*

class ContactActivity() : AppCompatActivity(), Parcelable {
    private lateinit var auth: FirebaseAuth
    // Must be set before addStyle, updateStyle or any button handler runs; onCreate sets it from
    // the Intent, and the parcel constructor sets it from a Parcel.
    private lateinit var person: Person
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var adapter: ActivityList
    // One helper is shared by every lookup and contact change in this screen; all of its results
    // arrive in callbacks.
    val fb = FirebaseHelper()
    // getActivities replaces this list outright rather than appending to it.
    var activities = arrayListOf<Activity>()
    // Local cache of whether person is in the user's contacts. The checkIfIsContact callback sets
    // it, and the toggle button flips it. The toggle reads it to choose between add and remove.
    var isContact = false
    private var activity: Activity? = null
    private var activityListener: ListenerRegistration? = null

    // Reads back only what writeToParcel wrote; the !! throws if the parcel holds a null Person.
    constructor(parcel: Parcel) : this() {
        person = parcel.readParcelable(Person::class.java.classLoader)!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)

        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        auth = FirebaseAuth.getInstance()

        // An absent or non-Person extra makes this cast throw, so callers must put a Person under
        // "person".
        person = intent.getParcelableExtra<Parcelable>("person") as Person
        linearLayoutManager = LinearLayoutManager(this)
        contact_activities_list.layoutManager = linearLayoutManager
        // Starts with an empty list; getActivities later swaps in a new adapter built on the
        // fetched list.
        adapter = ActivityList(activities)
        adapter.setOnItemClick {
            Log.d("ActivityInDash", it.title)
            // A tapped item is recorded in activity and opened in the activity popup.
            activity = it
            newActivityPopup(it)
        }
        contact_activities_list.adapter = adapter

        // Runs after setContentView so the synthetic view references resolve to this layout.
        handleListeners()
    }


    // addStyle runs before updateStyle, and both run on every start, so the image, status and
    // activities are refetched each time the screen becomes visible.
    override fun onStart() {
        super.onStart()
        addStyle()
        updateStyle()
    }

    // Android follows onRestart with onStart, so when the user returns to this screen updateStyle
    // runs here and again from onStart.
    override fun onRestart() {
        super.onRestart()
        updateStyle()
    }

    override fun onStop() {
        super.onStop()
    }

    // Only sets the nickname and outline clipping when UserManager.user is non-null; otherwise the
    // layout's defaults stay.
    fun addStyle() {
        if (UserManager.user != null) {
            contact_person_image.clipToOutline = true
            contact_username.text = person.nickName
        }
    }

    // Starts three independent loads (profile image, contact status and activity list); each one
    // updates its own views when its callback arrives.
    fun updateStyle() {
        //put profile image
        val storage = Firebase.storage
        val storageRef = storage.reference
        val context: Context = WeNanoApp.getInstance().applicationContext


        // The storage path is used only when useAvatar is false and imageSmall is non-empty; the
        // download URL resolves asynchronously before Picasso loads it. On failure no listener
        // runs and the image is left as it was.
        if (!person.useAvatar && person.imageSmall != "") {
            val loadingImageRef = storageRef.child(person.imageBig)
            loadingImageRef.downloadUrl.addOnSuccessListener { uri ->
                Picasso.get().load(uri).into(contact_person_image)
            }
        } else {
            // The key is lowercased to match drawable resource names. An empty key falls back to
            // R.drawable.alien, while a key with no matching drawable makes getIdentifier return
            // 0.
            val imageResource = person.avatarKey.toLowerCase().let {
                if (it != "") {
                    context.resources.getIdentifier(
                        it,
                        "drawable",
                        context.packageName
                    )
                } else R.drawable.alien
            }
            contact_person_image.setImageResource((imageResource));
        }

        // The mutual check is made only when the person is already a contact; otherwise both
        // labels are set directly.
        fb.checkIfIsContact(person.account) { resp ->
            isContact = resp
            if (isContact) {
                contact_togglecontact_btn.text = "Remove As Contact"
                fb.contactIsMutual(person.account) { contactIsMutual ->
                    if (contactIsMutual) {
                        contact_status_text.text = "You are mutual contacts"
                    } else {
                        contact_status_text.text = "You are not mutual contacts"
                    }
                }
            } else {
                contact_status_text.text = "You are not mutual contacts"
                contact_togglecontact_btn.text = "Add As Contact"

            }
        }
        // The activity fetch starts without waiting for the contact check, so the two callbacks
        // can finish in either order.
        getActivities()
    }

    // The adapter was built on the old list object, so reassigning activities alone would not
    // update it. A new adapter is created with the same click handler and attached, then notified.
    private fun getActivities() {
        fb.getContactActivities(person) {
            Log.d("FBACT", it.size.toString())
            activities = it
            Log.d("FBACT", activities.size.toString())
            adapter = ActivityList(activities)
            adapter.setOnItemClick {
                Log.d("ActivityInDash", it.title)
                activity = it
                newActivityPopup(it)
            }
            contact_activities_list.adapter = adapter
            contact_activities_list.adapter?.notifyDataSetChanged()
        }
    }

    fun handleListeners() {

        // The button text and isContact change at once, without waiting for the add or remove to
        // finish in the database. Mutual status is re-queried only after an add.
        contact_togglecontact_btn.setOnClickListener {
            //add or remove the person from the user's contacts
            if (isContact) {
                fb.removeContactToUser(person.account)
                isContact = false
                contact_togglecontact_btn.text = "Add As Contact"
                contact_status_text.text = "You are not mutual contacts"
            } else {
                fb.addContactToUser(person.account)
                isContact = true
                contact_togglecontact_btn.text = "Remove From Contacts"
                fb.contactIsMutual(person.account) { contactIsMutual ->
                    if (contactIsMutual) {
                        contact_status_text.text = "You are mutual contacts"
                    } else {
                        contact_status_text.text = "You are not mutual contacts"
                    }
                }
            }
        }

        // Opens PayActivity with the same Person passed through as "person".
        contact_payment_btn.setOnClickListener {
            val intent = Intent(this, PayActivity::class.java)
            intent.putExtra("person", person)
            startActivity(intent)
        }
        contact_privatechat_btn.setOnClickListener {
            // PrivateChatActivity opens only after the chat lookup returns. The result is passed
            // as "privateChat" together with the person.
            fb.getPrivateChat(person) { res ->
                val intent = Intent(this, PrivateChatActivity::class.java)
                intent.putExtra("person", person)
                intent.putExtra("privateChat", res)
                startActivity(intent)
            }
        }

        // Closes this screen and returns to whatever launched it.
        contact_back_btn.setOnClickListener {
            finish()
        }
    }

    // Builds and shows a centred popup for one activity. The image comes from activity.imageType,
    // and the reference text, action buttons and their targets come from activity.type and from
    // which side of the activity equals userAccount. Every lookup is asynchronous, so the popup
    // can appear first and fill in its fields later.
    fun newActivityPopup(activity: Activity) {
        val storage = Firebase.storage
        val storageRef = storage.reference

        // The dim is added to the decor view's overlay before the popup is shown; the dismiss
        // listener below is what removes it.
        val root = this.window.decorView.rootView as ViewGroup
        applyDim(root, 0.5f)

        // Inflated with no parent because PopupWindow hosts the view itself.
        var view: View = layoutInflater.inflate(R.layout.popup_activity, null)

        var test = PopupWindow(
            view
        )
        var wm: WindowManager = getWindowManager()
        var dm = DisplayMetrics()
        // Width comes from the default display's metrics rather than from this view's size.
        wm.defaultDisplay.getMetrics(dm)
        var width = dm.widthPixels
        var height = dm.heightPixels


        // Example: a 1080-pixel-wide display gives a popup width of (1080 * 0.85).toInt() = 918.
        test.width = (width * 0.85).toInt()

        // Every way of dismissing (back button, outside tap, or opening another screen) passes
        // through here, so the dim is always cleared.
        test.setOnDismissListener {
            clearDim(root)
        }

        view.findViewById<TextView>(R.id.activitypopup_title).text = activity.title
        view.findViewById<TextView>(R.id.activitypopup_message).text = activity.message
        // Hidden by default; only the "transaction" branch makes it visible again.
        view.findViewById<TextView>(R.id.activitypopup_newtransaction_btn).visibility = View.GONE
        view.findViewById<Button>(R.id.activitypopup_back_btn).setOnClickListener {
            test.dismiss()
        }
        view.findViewById<TextView>(R.id.activitypopup_explorer_btn).setOnClickListener {
            // substringBefore keeps the part of ID before the first "nano"; if ID has no "nano",
            // the whole ID is used. The result is appended to Consts.explorer + "block/" and
            // opened with ACTION_VIEW.
            val explorerUrl = Consts.explorer + "block/" + activity.ID.substringBefore("nano")
            val explorerIntent = Intent(Intent.ACTION_VIEW)
            explorerIntent.data = Uri.parse(explorerUrl)
            startActivity(explorerIntent)
        }
        val context = WeNanoApp.getInstance().applicationContext

        // Three cases. "drawable" resolves imageName as a drawable resource, using alien when the
        // name is empty. "image" loads it from storage through a download URL. Any other type
        // shows alien.
        if (activity.imageType == "drawable") {
            val imageResource = activity.imageName.let {
                if (it != "") {
                    context.resources.getIdentifier(
                        it,
                        "drawable",
                        context.packageName
                    )
                } else R.drawable.alien
            }
            view.findViewById<ImageView>(R.id.activitypopup_image).setImageResource((imageResource));
        } else if (activity.imageType == "image") {
            val imageUrl = storageRef.child(activity.imageName)
            imageUrl.downloadUrl.addOnSuccessListener { uri ->
                Picasso.get().load(uri).into(view.findViewById<ImageView>(R.id.activitypopup_image))
            }
        } else{
            view.findViewById<ImageView>(R.id.activitypopup_image).setImageResource(R.drawable.alien)
        }

        // Matching is case-insensitive. Types other than those listed leave the reference text and
        // context button as inflated.
        when (activity.type.toLowerCase()) {
            "transaction" -> {
                view.findViewById<TextView>(R.id.activitypopup_newtransaction_btn).visibility = View.VISIBLE
                // If the user received this transaction, the other party is the sender; otherwise
                // it is the receiver. The counterparty is looked up as a Person, and the pay
                // button targets that Person.
                if (activity.receiver == activity.userAccount) {
                    fb.getPersonFromDB(activity.sender) {res:Person? ->
                        if (res != null) {
                            view.findViewById<TextView>(R.id.activitypopup_newtransaction_btn)
                                .setOnClickListener {
                                test.dismiss()
                                val intent = Intent(this, PayActivity::class.java)
                                intent.putExtra("person", res)
                                startActivity(intent)
                            }
                            view.findViewById<TextView>(R.id.activitypopup_ref).text = res.nickName
                            // The context button offers add or remove depending on the current
                            // contact state. After one tap it is disabled, relabelled and restyled
                            // with LT_Detail, without waiting for the database call.
                            fb.checkIfIsContact(res.account){ isContactRes ->
                                if (!isContactRes){
                                    view.findViewById<TextView>(R.id.activitypopup_context_btn).text ="Add To Contacts"
                                    view.findViewById<TextView>(R.id.activitypopup_context_btn).setOnClickListener {
                                        fb.addContactToUser(res.account)
                                        view.findViewById<TextView>(R.id.activitypopup_context_btn).isEnabled = false
                                        view.findViewById<TextView>(R.id.activitypopup_context_btn).text ="Added to your contacts"
                                        view.findViewById<TextView>(R.id.activitypopup_context_btn).setTextAppearance(R.style.LT_Detail)
                                    }
                                }else{
                                    //contact already.
                                    view.findViewById<TextView>(R.id.activitypopup_context_btn).text ="Remove From Contacts"
                                    view.findViewById<TextView>(R.id.activitypopup_context_btn).setOnClickListener {
                                        fb.removeContactToUser(res.account)
                                        view.findViewById<TextView>(R.id.activitypopup_context_btn).isEnabled = false
                                        view.findViewById<TextView>(R.id.activitypopup_context_btn).text ="Removed from your contacts"
                                        view.findViewById<TextView>(R.id.activitypopup_context_btn).setTextAppearance(R.style.LT_Detail)
                                    }
                                }
                            }
                        } else {
                            // With no Person record, the raw account is shown and the pay button
                            // opens PayAccountActivity with that account as "receiveAccount".
                            view.findViewById<TextView>(R.id.activitypopup_ref).text = activity.sender
                            view.findViewById<TextView>(R.id.activitypopup_newtransaction_btn)
                                .setOnClickListener {
                                    test.dismiss()
                                    val intent = Intent(this, PayAccountActivity::class.java)
                                    intent.putExtra("receiveAccount", activity.sender)
                                    startActivity(intent)
                                }
                        }
                    }
                } else {
                    // Outgoing case, which mirrors the incoming branch above with the receiver as
                    // the counterparty.
                    fb.getPersonFromDB(activity.receiver) { res: Person? ->
                        if (res != null) {
                            view.findViewById<TextView>(R.id.activitypopup_ref).text = res.nickName
                            view.findViewById<TextView>(R.id.activitypopup_newtransaction_btn)
                                .setOnClickListener {
                                    test.dismiss()
                                    val intent = Intent(this, PayActivity::class.java)
                                    intent.putExtra("person", res)
                                    startActivity(intent)
                                }
                            fb.checkIfIsContact(res.account){ isContactRes ->
                                if (!isContactRes){
                                    view.findViewById<TextView>(R.id.activitypopup_context_btn).text ="Add To Contacts"
                                    view.findViewById<TextView>(R.id.activitypopup_context_btn).setOnClickListener {
                                        fb.addContactToUser(res.account)
                                        view.findViewById<TextView>(R.id.activitypopup_context_btn).isEnabled = false
                                        view.findViewById<TextView>(R.id.activitypopup_context_btn).text ="Added to your contacts"
                                        view.findViewById<TextView>(R.id.activitypopup_context_btn).setTextAppearance(R.style.LT_Detail)
                                    }
                                }else{
                                    //contact already.
                                    view.findViewById<TextView>(R.id.activitypopup_context_btn).text ="Remove From Contacts"
                                    view.findViewById<TextView>(R.id.activitypopup_context_btn).setOnClickListener {
                                        fb.removeContactToUser(res.account)
                                        view.findViewById<TextView>(R.id.activitypopup_context_btn).isEnabled = false
                                        view.findViewById<TextView>(R.id.activitypopup_context_btn).text ="Removed from your contacts"
                                        view.findViewById<TextView>(R.id.activitypopup_context_btn).setTextAppearance(R.style.LT_Detail)
                                    }
                                }
                            }
                        } else {
                            // Same fallback as the incoming branch: show the receiver account and
                            // pay it by account.
                            view.findViewById<TextView>(R.id.activitypopup_ref).text = activity.receiver
                            view.findViewById<TextView>(R.id.activitypopup_newtransaction_btn)
                                .setOnClickListener {
                                    test.dismiss()
                                    val intent = Intent(this, PayAccountActivity::class.java)
                                    intent.putExtra("receiveAccount", activity.receiver)
                                    startActivity(intent)
                                }
                        }
                    }
                }
            }
            "spot" -> {
                // The spot is the side that is not the user. If neither sender nor receiver equals
                // userAccount, no lookup is made and the popup keeps its inflated text.
                if (activity.receiver == activity.userAccount) {
                    fb.getSpot(activity.sender) { spot ->
                        if (spot != null) {
                            view.findViewById<TextView>(R.id.activitypopup_ref).text = spot.title
                            view.findViewById<TextView>(R.id.activitypopup_context_btn).text = "View Spotinfo"
                            view.findViewById<TextView>(R.id.activitypopup_context_btn).setOnClickListener {
                                test.dismiss()
                                val intent = Intent(this, SpotInfoActivity::class.java)
                                intent.putExtra("spot", spot)
                                startActivity(intent)
                            }
                        }
                    }
                }else if (activity.sender == activity.userAccount){
                    // Outgoing case: the user paid the spot, so the spot is the receiver account.
                    fb.getSpot(activity.receiver) { spot ->
                        if (spot != null) {
                            view.findViewById<TextView>(R.id.activitypopup_ref).text = spot.title
                            view.findViewById<TextView>(R.id.activitypopup_context_btn).text = "View Spotinfo"
                            view.findViewById<TextView>(R.id.activitypopup_context_btn).setOnClickListener {
                                test.dismiss()
                                val intent = Intent(this, SpotInfoActivity::class.java)
                                intent.putExtra("spot", spot)
                                startActivity(intent)
                            }
                        }
                    }
                }
            }
            "business", "promotion" -> {
                // The business is looked up by account first; if none is found, the same account
                // is tried as a spot account before giving up.
                if (activity.receiver == activity.userAccount) {
                    fb.getBusinessByAccount(activity.sender) {business ->
                        if (business != null) {
                            view.findViewById<TextView>(R.id.activitypopup_ref).text = business.title
                            view.findViewById<TextView>(R.id.activitypopup_context_btn).text ="View Business"
                            view.findViewById<TextView>(R.id.activitypopup_context_btn).setOnClickListener {
                                //make a location helper to calculate the distance.
                                val distance = LocationHelper(this).distanceCurToSpot(
                                    LatLng(business.latitude, business.longitude)) ?: 10000.0
                                val intent = Intent(this, BusinessActivity::class.java)
                                intent.putExtra("business", business)
                                intent.putExtra("distance", distance)
                                test.dismiss()
                                startActivity(intent)
                            }
                        } else {
                            // no business under this account, look it up by its spot account
                            fb.getBusinessBySpotAccount(activity.sender) { spotBusiness ->
                                if (spotBusiness != null) {
                                    view.findViewById<TextView>(R.id.activitypopup_ref).text = spotBusiness.title
                                    view.findViewById<TextView>(R.id.activitypopup_context_btn).text ="View Business"
                                    view.findViewById<TextView>(R.id.activitypopup_context_btn).setOnClickListener {
                                        val distance = LocationHelper(this).distanceCurToSpot(
                                            LatLng(spotBusiness.latitude, spotBusiness.longitude)) ?: 10000.0
                                        val intent = Intent(this, BusinessActivity::class.java)
                                        intent.putExtra("business", spotBusiness)
                                        intent.putExtra("distance", distance)
                                        test.dismiss()
                                        startActivity(intent)
                                    }
                                } else {
                                    // In this incoming branch a business that is not found leaves
                                    // the context button with empty text.
                                    view.findViewById<TextView>(R.id.activitypopup_context_btn).text =""
                                }
                            }
                        }
                    }
                }else if (activity.sender == activity.userAccount){
                    // Outgoing case, which mirrors the incoming business lookup using the receiver
                    // account.
                    fb.getBusinessByAccount(activity.receiver) {business ->
                        if (business != null) {
                            view.findViewById<TextView>(R.id.activitypopup_ref).text = business.title
                            view.findViewById<TextView>(R.id.activitypopup_context_btn).text ="View Business"
                            view.findViewById<TextView>(R.id.activitypopup_context_btn).setOnClickListener {
                                //make a location helper to calculate the distance.
                                val distance = LocationHelper(this).distanceCurToSpot(
                                    LatLng(business.latitude, business.longitude)) ?: 10000.0
                                val intent = Intent(this, BusinessActivity::class.java)
                                intent.putExtra("business", business)
                                intent.putExtra("distance", distance)
                                test.dismiss()
                                startActivity(intent)
                            }
                        } else {
                            // no business under this account, look it up by its spot account
                            fb.getBusinessBySpotAccount(activity.receiver) { spotBusiness ->
                                if (spotBusiness != null) {
                                    view.findViewById<TextView>(R.id.activitypopup_ref).text = spotBusiness.title
                                    view.findViewById<TextView>(R.id.activitypopup_context_btn).text ="View Business"
                                    view.findViewById<TextView>(R.id.activitypopup_context_btn).setOnClickListener {
                                        val distance = LocationHelper(this).distanceCurToSpot(
                                            LatLng(spotBusiness.latitude, spotBusiness.longitude)) ?: 10000.0
                                        val intent = Intent(this, BusinessActivity::class.java)
                                        intent.putExtra("business", spotBusiness)
                                        intent.putExtra("distance", distance)
                                        test.dismiss()
                                        startActivity(intent)
                                    }
                                } else {
                                    // In this outgoing branch a business that is not found shows a
                                    // label on the button instead of blanking it.
                                    view.findViewById<TextView>(R.id.activitypopup_context_btn).text ="Business Not Found"
                                }
                            }
                        }
                    }
                }
            }
        }

        // With both set, a touch outside the popup or the back key dismisses it, which runs the
        // dim-clearing listener.
        test.isOutsideTouchable = true
        test.isFocusable = true
        test.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        // Elevation is applied only on API 21 and above, where it takes effect.
        if (Build.VERSION.SDK_INT >= 21) {
            test.elevation = 10.0F

        }

        // Enter and exit transitions are set only on API 23 and above: the popup slides in from
        // the top and leaves to the right.
        if (Build.VERSION.SDK_INT >= 23) {
            test.enterTransition = Slide(Gravity.TOP)
            test.exitTransition = Slide(Gravity.RIGHT)

        }

        // Both calls look up dashboard_activity in this activity's layout; showAtLocation needs
        // that view attached to the window, and it centres the popup with zero offsets.
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.dashboard_activity))
        test.height = ViewGroup.LayoutParams.WRAP_CONTENT
        test.showAtLocation(findViewById<ConstraintLayout>(R.id.dashboard_activity), Gravity.CENTER, 0, 0);
    }

    /**
     * Applies a dim over the container
     * @param parent parent view that should be dimmed
     * @param dimAmount float representing the intensity of the dim, 0 (no dim) to 1 (full dim)
     */
    fun applyDim(parent: ViewGroup, dimAmount: Float) {
        // Black with a partial alpha. Example: dimAmount 0.5 gives (255 * 0.5).toInt() = 127.
        val dim: Drawable = ColorDrawable(Color.BLACK)
        // Bounds are taken from the parent's size at the time of the call and are not updated if
        // the parent resizes later.
        dim.setBounds(0, 0, parent.width, parent.height)
        dim.alpha = (255 * dimAmount).toInt()
        val overlay: ViewGroupOverlay = parent.overlay
        overlay.add(dim)
    }

    /**
     * Clears the dim over the container
     * @param parent parent view whose dim is cleared
     */
    fun clearDim(parent: ViewGroup) {
        // Removes every drawable in the parent's overlay, not just the one added by applyDim.
        parent.overlay.clear()
    }

    // Writes only person; the parcel constructor reads it back in the same order.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(person, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    // Creator used to rebuild instances from a Parcel through the parcel constructor.
    companion object CREATOR : Parcelable.Creator<ContactActivity> {
        override fun createFromParcel(parcel: Parcel): ContactActivity {
            return ContactActivity(parcel)
        }

        override fun newArray(size: Int): Array<ContactActivity?> {
            return arrayOfNulls(size)
        }
    }


}
