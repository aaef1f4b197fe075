package com.obneren.WeNanoLight

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.libraries.maps.OnMapReadyCallback
import com.google.android.libraries.maps.model.LatLng
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Models.MarketItem
import com.obneren.WeNanoLight.Models.SpotAnnotation
import com.obneren.WeNanoLight.Models.SpotChat
import com.obneren.WeNanoLight.Models.SpotChatSubscription
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.UserManager
import java.util.ArrayList
import java.util.UUID

class SpothubActivity : AppCompatActivity(), OnMapReadyCallback, Parcelable {
    var isTeleported: Boolean = false
    val fb = FirebaseHelper()
    lateinit var spotMessages: ArrayList<SpotMessage>
    private lateinit var c: Context
    lateinit var spotAnnotation: SpotAnnotation
    private lateinit var spotChat: SpotChat
    private var willTipRandom = false
    private var willDonate = false
    var spotChatSubscription: SpotChatSubscription? = null
    lateinit var marketItems: ArrayList<MarketItem>
    var isLocal = false

    private lateinit var recentUsers: ArrayList<String>


    fun sendBasicMessage() {
        // With no user signed in, nothing is sent and the typed text stays.
        val user = UserManager.user ?: return

        val editText: EditText = findViewById(R.id.spothub_message_et)
        val messageBodyText: String = editText.text.toString()
        // Empty input sends nothing. Text of only spaces is still sent.
        if (messageBodyText == "" || messageBodyText.isEmpty()) {
            return
        }

        // The divisor is a Double, so seconds keep their fraction: 1700000000123 ms becomes
        // 1700000000.123.
        val message = SpotMessage(
            UUID.randomUUID().toString(), spotAnnotation.spot.spotAccount,
            user.accountID, false, isTeleported, isLocal, messageBodyText, false, false, "", "", false, "", false, false, user.accountID, user.person.nickName, 0.0, "", "", "", System.currentTimeMillis() / 1000.toDouble(),
            false, false, false, "", "", "", ""
        )

        fb.addSpotMessage(message)
        fb.addSpotMessageAll(message, spotAnnotation.spot.title)
        // The first message subscribes automatically. The null check keeps a later message from
        // toggling the subscription off.
        if(spotChatSubscription == null){
            toggleSubscription()
        }

        findViewById<EditText>(R.id.spothub_message_et).setText("")
    }

    private fun goToSpotinfo() {
        val intent = Intent(this, SpotInfoActivity::class.java)
        intent.putExtra("spot", spotAnnotation.spot)
        startActivity(intent)
    }

    /** Toggles the subscription to the Spot chat and updates the subscribe button and label. */
    fun toggleSubscription() {
        if (spotChatSubscription != null) {

            //UNSUBSCRIBE
            Log.d("Sub is not null,", "Not null")
            spotAnnotation.subscribes = false
            findViewById<TextView>(R.id.spothub_bottom_subscribetext).text =
                "subscribe to chat"
            // getIdentifier returns 0 when no drawable has this name.
            val drawableResourceId: Int = c.resources.getIdentifier(
                "subscribe_hub_btn",
                "drawable",
                c.packageName
            )
            Log.d("IMAGEID", drawableResourceId.toString())
            findViewById<ImageView>(R.id.spothub_subscribe_btn).setImageResource(
                drawableResourceId
            )
            // Clear this before updateSubscribers(), which adds one to the count while a
            // subscription is held.
            spotChatSubscription = null
            updateSubscribers()
            // The nav bar is refreshed only once the remote unsubscribe completes.
            fb.unsubscribeToSpothub(spotAnnotation.spot.spotAccount) {
                setRightNavBar()
            }

        } else {
            Log.d("Sub is null,", "null")
            spotAnnotation.subscribes = true

            findViewById<TextView>(R.id.spothub_bottom_subscribetext).text =
                "unsubscribe from chat"
            val drawableResourceId: Int = c.resources.getIdentifier(
                "unsubscribe_hub_btn",
                "drawable",
                c.packageName
            )
            findViewById<ImageView>(R.id.spothub_subscribe_btn).setImageResource(
                drawableResourceId
            )
            fb.subscribeToSpothub(spotAnnotation.spot.spotAccount, SubscribeToSpothubCallback(this))

        }
    }

    private fun getMarketItems() {
        // Market items load only for a signed-in user.
        if (UserManager.user != null) {
            fb.getMarketItems(spotAnnotation.spot) { items ->
                marketItems = items
                updateMarketUI()
            }
        }
    }

    fun updateMarketUI() {

        Log.d("MARKETITEM", "1")


        val currentLoc = WeNanoApp.currentLocationObject
        // Without a known location, neither the range check nor the item limit is applied.
        if (currentLoc != null) {
            val curLatLng = LatLng(currentLoc.latitude, currentLoc.longitude)
            val dist = distanceCurToSpot(spotAnnotation.coordinate, curLatLng)
            // A missing distance becomes -1, which never passes the range check while
            // distancePayout is zero or more. With a payout distance of 100, anything over 300
            // disables listing.
            val distNum: Long = if (dist != null) dist.toLong() else -1
            if (distNum > spotAnnotation.spot.distancePayout * 3) {
                findViewById<TextView>(R.id.spothub_infolabel).text =
                    "You need to be within the 3x range of the Spot to add a listing to this SpotMarket"
                findViewById<TextView>(R.id.spothub_list_marketitem_btn).isEnabled = false
            }

            Log.d("MARKETITEM", "2")
            fb.canAddNewItems(spotAnnotation.spot){
                Log.d("MARKETITEM", marketItems.size.toString())
                // Counts of 5 or more block a new listing.
                if (it > 4) {
                    findViewById<TextView>(R.id.spothub_infolabel).text =
                        "You can max have 5 active items for sale at the same time"
                    findViewById<TextView>(R.id.spothub_list_marketitem_btn).isEnabled = false
                } else {
                    Log.d("MARKETITEM", "2")
                    findViewById<TextView>(R.id.spothub_infolabel).text =
                        "List your item now!"
                    findViewById<TextView>(R.id.spothub_list_marketitem_btn).isEnabled = true
                }
            }
        }
    }




    internal fun teleportToggle(teleported: Boolean) {
        // While teleported, the teleport button is hidden and text input is shown.
        if (teleported) {
            findViewById<TextView>(R.id.spothub_teleport_btn).visibility = View.GONE

            hideTextInput(false)
        } else {
            findViewById<TextView>(R.id.spothub_teleport_btn).visibility = View.VISIBLE

            hideTextInput(true)

        }
    }

    private fun listenForPayoutVerifications(){
        Log.d("VERF","Starting verifylistener")
        val user = UserManager.user ?: return
        fb.listenToPayoutVerification(spotAnnotation.spot, PayoutVerificationCallback(this,user))
    }

    private fun listenForBans(){
        val user = UserManager.user ?: return
        Log.d("DEVICEID", WeNanoApp.sPrefs.deviceID)
        fb.listenForBans(spotAnnotation.spot, BansCallback(this,user))
    }

    private fun listenForMembers(){
        val user = UserManager.user ?: return
        fb.listenForMembers(spotAnnotation.spot, MembersCallback(this,user))
    }

    internal fun listenToSpotMessages() {
        val user = UserManager.user ?: return
        val storageRef = Firebase.storage.reference
        fb.listenToSpotMessages(spotAnnotation.spot, SpotMessagesCallback(this, user, storageRef))
    }


    private fun listenToSpot() {
        if (UserManager.user != null) {
            // This one account gets a single read, and every other spot gets a live listener.
            if (spotAnnotation.spot.spotAccount != "nano_3fbrey95jwskz8zax1ssc5jzbih6gxfbtw4qwsn8pssxcnq7c87nx135bwxu") {
                fb.listenToSpot(spotAnnotation.spot.spotAccount, SpotListenCallback(this))
            } else {
                fb.getSpot(spotAnnotation.spot.spotAccount, SpotGetCallback(this))
            }
        }
    }

    fun toggleMute(){
            // The inverted value goes to Firebase before the local flag flips, so both end up with
            // the same new state.
            fb.updateMuteSpotChat(spotAnnotation.spot, !spotChat.muted)
            spotChat.muted = ! spotChat.muted
            setRightNavBar()
    }

     fun updateSubscribers() {
         fb.getSubscribers(spotAnnotation.spot) { subscribers ->
             val nrSubscribers =
                 subscribers.filter { it.subscribes }
             findViewById<TextView>(R.id.spothub_subscribers).text =
                 "${nrSubscribers.size + (if (spotChatSubscription != null) 1 else 0)} subscribers"
         }
    }

    // Picks a random other user who sent a message within the last hour and opens the tip popup for them
    fun prepareTipRandom() {
        val user = UserManager.user ?: return
        recentUsers = arrayListOf()
        for (i in spotMessages) {
            // timeSent is in seconds, so 3600 is the last hour. Own and repeated accounts are
            // skipped, so each sender is equally likely however many messages they sent.
            if (i.timeSent > System.currentTimeMillis() / 1000 - 3600 && !recentUsers.contains(i.accountID) && i.accountID != user.accountID) {
                recentUsers.add(i.accountID)
            }
        }

        // A random tip always clears a pending donation. willTipRandom is set only once a
        // recipient exists.
        willDonate = false

        if (recentUsers.size > 0) {
            willTipRandom = true
            // random() throws on an empty list, which the size check above prevents.
            val randomUser = recentUsers.random()
            fb.getPersonFromDB(randomUser) {
                if (it != null) {
                    openSendMoneyPopup(it, true, false)
                }
            }
        } else {
            findViewById<TextView>(R.id.spothub_infolabel).text =
                "No active users within the last hour to tip random to"
            willTipRandom = false
        }

    }






}
