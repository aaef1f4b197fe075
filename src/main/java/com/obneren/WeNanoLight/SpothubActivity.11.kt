package com.obneren.WeNanoLight

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Parcelable
import android.transition.Slide
import android.transition.TransitionManager
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.libraries.maps.OnMapReadyCallback
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.SpotAnnotation
import com.obneren.WeNanoLight.Models.UserManager
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * The spot hub screen. It hosts the popups for acting on a selected user and for administering
 * that user within the spot.
 */
class SpothubActivity : AppCompatActivity(), Parcelable, OnMapReadyCallback {
    val fb = FirebaseHelper()
    private lateinit var spotAnnotation: SpotAnnotation
    var moderators = ArrayList<String>()

    /**
     * Opens the action popup for a tapped user: send nano, private chat, profile, and the admin
     * entry when permitted. It does nothing when no user is signed in.
     */
    fun openSelectedUserPopup(person: Person) {
        UserManager.user?.let { user ->
            val container = window.decorView.rootView as ViewGroup
            applyDim(container, 0.5f)
            // Inflated without a parent, so the popup's width and height are set explicitly below.
            val inflater = layoutInflater.inflate(R.layout.popup_selecteduser_spothub, null)
            val popup = PopupWindow(inflater)
            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(dm)
            val height = dm.heightPixels
            // 85% of the screen width, e.g. 1080 px gives 918 px.
            popup.width = (dm.widthPixels * 0.85).toInt()
            // Every dismissal path (outside tap, close button, action buttons) comes through here,
            // so the dim is always cleared.
            popup.setOnDismissListener { clearDim(container) }
            // The admin button appears for the spot host, or for a moderator whose target is not a
            // moderator. The request-handling button is hidden in both branches.
            if(user.accountID == spotAnnotation.spot.hostAccount || (moderators.contains(user.accountID) && !moderators.contains(person.account))){
                inflater.findViewById<Button>(R.id.popup_selecteduser_administrate_btn).visibility = View.VISIBLE
                inflater.findViewById<Button>(R.id.popup_selecteduser_handlerequest_btn).visibility = View.INVISIBLE
            } else {
                inflater.findViewById<Button>(R.id.popup_selecteduser_administrate_btn).visibility = View.INVISIBLE
                inflater.findViewById<Button>(R.id.popup_selecteduser_handlerequest_btn).visibility = View.INVISIBLE
            }

            val username = inflater.findViewById<TextView>(R.id.popup_selecteduser_header)
            username.text = person.nickName

            val storage = Firebase.storage
            val storageRef = storage.reference
            val context = WeNanoApp.getInstance().applicationContext


            // The uploaded photo is used only when the avatar is switched off and a small image
            // path is set. Otherwise the bundled avatar drawable is shown.
            if (!person.useAvatar && person.imageSmall != "") {
                val userImagePath = person.imageBig
                val gsReference = storageRef.child(userImagePath)
                gsReference.downloadUrl.addOnSuccessListener(
                        UserImageSuccessListener(inflater)
                )
            } else {
                val avatarString = person.avatarKey.toLowerCase()
                var avatarResID = R.drawable.alien
                // An empty avatar key keeps the default alien drawable.
                if (avatarString != "") {
                    avatarResID =
                            context.resources.getIdentifier(
                                    avatarString,
                                    "drawable",
                                    context.packageName
                            )
                }
                inflater.findViewById<ImageView>(R.id.popup_selecteduser_userimage)
                        .setImageResource(
                                avatarResID
                        )
            }

            val ok_btn = inflater.findViewById<Button>(R.id.popup_selecteduser_sendnano_btn)
            ok_btn.setOnClickListener {
                // Dismissing first runs clearDim before the next popup dims the screen. Dismissing
                // afterwards would remove the new popup's dim.
                popup.dismiss()
                openSendMoneyPopup(person, isRandom = false, isContent = false)
            }

            val chat_btn = inflater.findViewById<Button>(R.id.popup_selecteduser_privatechat_btn)
            chat_btn.setOnClickListener(
                    PrivateChatClickListener(
                            this,
                            popup,
                            person
                    )
            )

            val visitProfile_btn =
                    inflater.findViewById<Button>(R.id.popup_selecteduser_profile_btn)
            // The profile opens over this popup without dismissing it, so it is still showing on
            // return.
            visitProfile_btn.setOnClickListener {
                val intent = Intent(this@SpothubActivity, ContactActivity::class.java)
                intent.putExtra("person", person)
                startActivity(intent)
            }

            val administrate_btn =
                    inflater.findViewById<Button>(R.id.popup_selecteduser_administrate_btn)
            administrate_btn.setOnClickListener {
                // Dismissed before the admin popup opens, so that its dim survives.
                popup.dismiss()
                openAdminPopup(person)
            }

            val cancel_btn = inflater.findViewById<Button>(R.id.popup_selecteduser_close_btn)
            cancel_btn.setOnClickListener(CloseClickListener(popup))

            // Outside touches dismiss the popup. Focusable lets it take input and the back key.
            popup.isOutsideTouchable = true
            popup.isFocusable = true
            // A transparent background keeps the layout's own look while still allowing
            // outside-touch dismissal.
            popup.setBackgroundDrawable(
                    ColorDrawable(
                            Color.TRANSPARENT
                    )
            )
            // Elevation exists only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) popup.elevation = 10.0f
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val slide = Slide()
                slide.slideEdge = Gravity.TOP
                val slideDown = Slide()
                slideDown.slideEdge = Gravity.RIGHT
            }

            // Animates layout changes of the activity root that happen on the next frame.
            TransitionManager.beginDelayedTransition(
                    findViewById<ConstraintLayout>(
                            R.id.activity_spothub
                    )
            )
            // The height follows the content and is set before the popup is shown.
            popup.height = ViewGroup.LayoutParams.WRAP_CONTENT

            // Shown centred over the activity root with no offset.
            popup.showAtLocation(
                    findViewById<ConstraintLayout>(
                            R.id.activity_spothub
                    ), Gravity.CENTER, 0, 0
            )

        }
    }

    /**
     * Opens the administration popup for a user of this spot: membership, ban, moderator and
     * payout verification. It does nothing when no user is signed in.
     */
    fun openAdminPopup(person: Person) {
        UserManager.user?.let { user ->
            // shared with the payout verification callback, which updates it
            val payoutVerified = Ref.BooleanRef()
            payoutVerified.element = false
            val container = window.decorView.rootView as ViewGroup
            applyDim(container, 0.5f)
            val inflater = layoutInflater.inflate(R.layout.popup_administrate_spotuser, null)
            val popup = PopupWindow(inflater)
            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(dm)
            val height = dm.heightPixels
            // 85% of the screen width, matching the user popup.
            popup.width = (dm.widthPixels * 0.85).toInt()
            // Runs on every dismissal path, so the dim is always cleared.
            popup.setOnDismissListener { clearDim(container) }



            val username = inflater.findViewById<TextView>(R.id.popup_adminspotuser_header)
            username.text = person.nickName

            val storage = Firebase.storage
            val storageRef = storage.reference
            val context = WeNanoApp.getInstance().applicationContext


            if (!person.useAvatar && person.imageSmall != "") {
                val userImagePath = person.imageBig
                val gsReference = storageRef.child(userImagePath)
                gsReference.downloadUrl.addOnSuccessListener(
                        AdminUserImageSuccessListener(inflater)
                )
            } else {
                val avatarString = person.avatarKey.toLowerCase()
                var avatarResID = R.drawable.alien
                if (avatarString != "") {
                    avatarResID =
                            context.resources.getIdentifier(
                                    avatarString,
                                    "drawable",
                                    context.packageName
                            )
                }
                inflater.findViewById<ImageView>(R.id.popup_adminspotuser_image)
                        .setImageResource(
                                avatarResID
                        )
            }

            // Only the host sees the moderator toggle label. Moderators cannot appoint others.
            if(spotAnnotation.spot.hostAccount == user.accountID){
                inflater.findViewById<TextView>(R.id.popup_useradm_moderator_text).visibility = TextView.VISIBLE
            } else inflater.findViewById<TextView>(R.id.popup_useradm_moderator_text).visibility = TextView.GONE

            inflater.findViewById<TextView>(R.id.popup_useradm_verifyforpayout_text).visibility = TextView.VISIBLE

            // These four lookups run independently and fill their parts of the popup as each
            // answer arrives, in no fixed order.
            fb.checkIsMember(spotAnnotation.spot, person, AdminCheckMemberCallback(inflater))

            fb.isModerator(spotAnnotation.spot, person, AdminModeratorCallback(inflater))

            fb.getSubscriber(spotAnnotation.spot, person, AdminSubscriberCallback(this, inflater))

            fb.checkPayoutVerification(spotAnnotation.spot, person, AdminPayoutCallback(payoutVerified, inflater))


            val close_btn = inflater.findViewById<Button>(R.id.popup_adminspotuser_close_btn)
            close_btn.setOnClickListener(AdminCloseClickListener(popup))

            val member_btn = inflater.findViewById<ImageView>(R.id.popup_useradm_member_btn)
            member_btn.setOnClickListener(AdminMemberClickListener(
                this,
                person,
                inflater,
                user
            ))

            val ban_btn = inflater.findViewById<ImageView>(R.id.popup_useradm_ban_btn)
            ban_btn.setOnClickListener(AdminBanClickListener(
                this,
                person,
                inflater,
                user
            ))

            val moderator_btn = inflater.findViewById<ImageView>(R.id.popup_useradm_moderator_btn)
            moderator_btn.setOnClickListener(AdminModeratorClickListener(
                this,
                person,
                inflater,
                user
            ))

            val verifypayout_btn = inflater.findViewById<ImageView>(R.id.popup_useradm_verifyforpayout_btn)
            verifypayout_btn.setOnClickListener {
                // The popup closes before the change is stored. Reopening it reads the new state
                // again.
                popup.dismiss()
                // The stored flag is inverted here. The branch below reads the pre-toggle value,
                // and the flag is only flipped at the end of this handler.
                fb.togglePayoutVerification(spotAnnotation.spot, person, !payoutVerified.element)
                // Each activity record gets a fresh random identifier, so repeated toggles never
                // overwrite each other.
                val randomPostIdentifier = UUID.randomUUID().toString()
                if (!payoutVerified.element) {
                    inflater.findViewById<TextView>(R.id.popup_useradm_verifyforpayout_text).text = "remove payout verification"
                    // The timestamp is in seconds with a millisecond fraction, e.g. 1234 ms
                    // becomes 1.234.
                    val activity = Activity(
                        randomPostIdentifier,
                        "",
                        person.account,
                        "light",
                        user.accountID,
                        person.account,
                        spotAnnotation.spot.title + " Spot verification change",
                        user.nickName + " verified you for payouts!",
                        "",
                        System.currentTimeMillis()/1000.0,
                        isNew = false,
                        isSpotRequest = false,
                        isSpotApproval = true,
                        user.nickName + " verified you for payouts at " + spotAnnotation.spot.title + " Spot",
                        requestOwnerImageBig = "",
                        requestOwnerImageSmall = ""
                    )
                    fb.addActivityToDB(activity)
                } else {
                    inflater.findViewById<TextView>(R.id.popup_useradm_verifyforpayout_text).text = "verify for payouts"
                    val activity = Activity(
                        randomPostIdentifier,
                        "",
                        person.account,
                        "light",
                        user.accountID,
                        person.account,
                        spotAnnotation.spot.title + " Spot verification change",
                        user.nickName + " cancelled your payout verification",
                        "",
                        System.currentTimeMillis()/1000.0,
                        isNew = false,
                        isSpotRequest = false,
                        isSpotApproval = true,
                        user.nickName + " cancelled your payout verification at " + spotAnnotation.spot.title + " Spot",
                        requestOwnerImageBig = "",
                        requestOwnerImageSmall = ""
                    )
                    fb.addActivityToDB(activity)
                }

                // This flip must stay last. The label, activity text and stored value above all
                // rely on the value from before the tap.
                payoutVerified.element = !payoutVerified.element
            }



            popup.isOutsideTouchable = true
            popup.isFocusable = true
            popup.setBackgroundDrawable(
                    ColorDrawable(
                            Color.TRANSPARENT
                    )
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) popup.elevation = 10.0f
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val slide = Slide()
                slide.slideEdge = Gravity.TOP
                val slideDown = Slide()
                slideDown.slideEdge = Gravity.RIGHT
            }

            TransitionManager.beginDelayedTransition(
                    findViewById<ConstraintLayout>(
                            R.id.activity_spothub
                    )
            )
            popup.height = ViewGroup.LayoutParams.WRAP_CONTENT

            popup.showAtLocation(
                    findViewById<ConstraintLayout>(
                            R.id.activity_spothub
                    ), Gravity.CENTER, 0, 0
            )
        }
    }
}
