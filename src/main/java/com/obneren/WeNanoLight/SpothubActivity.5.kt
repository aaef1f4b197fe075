package com.obneren.WeNanoLight

import android.content.Intent
import android.location.Location
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.maps.OnMapReadyCallback
import com.google.android.libraries.maps.model.LatLng
import com.google.firebase.firestore.ListenerRegistration
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.CommonHelper
import com.obneren.WeNanoLight.Models.ServerRequest
import com.obneren.WeNanoLight.Models.SpotAnnotation
import com.obneren.WeNanoLight.Models.SpotChat
import com.obneren.WeNanoLight.Models.SpotChatSubscription
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.Models.spotSubscriber

class SpothubActivity : AppCompatActivity(), Parcelable, OnMapReadyCallback {

    val fb: FirebaseHelper = FirebaseHelper()


    lateinit var serverRequest: ServerRequest
    lateinit var spotAnnotation: SpotAnnotation
    private lateinit var spotChat: SpotChat

    var spotChatSubscription: SpotChatSubscription? = null
    var spotMessageListener: ListenerRegistration? = null
    var isLocal: Boolean = false
    /**
     * This is set only when a teleport check fails and returns a price.
     */
    private var teleportCut: Double? = null

    /**
     * This holds the price from the last failed teleport check that included one.
     */
    var teleportPrice: Double? = null
    lateinit var moderators: ArrayList<String>
    var isTeleported: Boolean = false

    /**
     * Passing false shows the input only while the message list is visible. Otherwise the input
     * stays hidden, so it never appears without the list.
     */
    fun hideTextInput(hide: Boolean){
        if(hide){
            val editText: EditText = findViewById(R.id.spothub_message_et)
            editText.visibility = View.INVISIBLE

            val button: ImageView = findViewById(R.id.spothub_sendmessage_btn)
            button.visibility = View.INVISIBLE

            val background: View = findViewById(R.id.spothub_sendmessage_background)
            background.visibility = View.INVISIBLE

        }else{

            val listview: RecyclerView = findViewById(R.id.spothub_messagelist)
            if(listview.visibility == View.VISIBLE){
                val editText: EditText = findViewById(R.id.spothub_message_et)
                editText.visibility = View.VISIBLE

                val button: ImageView = findViewById(R.id.spothub_sendmessage_btn)
                button.visibility = View.VISIBLE

                val background: View = findViewById(R.id.spothub_sendmessage_background)
                background.visibility = View.VISIBLE
            }else{
                val editText: EditText = findViewById(R.id.spothub_message_et)
                editText.visibility = View.INVISIBLE

                val button: ImageView = findViewById(R.id.spothub_sendmessage_btn)
                button.visibility = View.INVISIBLE

                val background: View = findViewById(R.id.spothub_sendmessage_background)
                background.visibility = View.INVISIBLE

            }

        }
    }


    /**
     * The completion is never called when there is no current user. It receives the result of the
     * ban lookup for this spot.
     */
    fun checkUserStatus(completion: (Boolean) -> Unit){
        UserManager.user?.let { user ->

            val spotsubscriber: spotSubscriber = spotSubscriber(user.deviceID, user.accountID, user.FCMToken, false)
            fb.isbanned(spotAnnotation.spot, spotsubscriber) { banned ->
                completion(banned)
            }
        }

    }


    fun checkChatAvailability(){

        UserManager.user?.let { user ->

            isLocal = false
            isTeleported = false

            if(WeNanoApp.currentLocationObject == null){
                val label: TextView = findViewById(R.id.spothub_infolabel)
                label.text = "It does not appear that you are sharing your location, this is required to participate in a Spotchat"
                hideTextInput(true)
                return
            }

            // The property is copied to a local val so the compiler can smart-cast it to non-null
            // for the code below.
            val currentLocation: Location? = WeNanoApp.currentLocationObject
            if(currentLocation == null){
                return
            }
            val currentLatLng = LatLng(currentLocation.latitude, currentLocation.longitude)
            // If the distance cannot be computed it becomes -1, which is below any non-negative
            // distancePayout, so every mode below treats the user as in range. toLong() truncates,
            // so 99.9 m becomes 99.
            val meterDistance: Long = distanceCurToSpot(spotAnnotation.coordinate, currentLatLng)?.toLong() ?: -1

            when(spotAnnotation.spot.chatLocalization){
                "Open" -> {

                    // This is a strict comparison, while Local and Teleport only reject when
                    // greater. With distancePayout 100 and meterDistance 100, Open leaves isLocal
                    // false but Local and Teleport count the user as local.
                    if(meterDistance < spotAnnotation.spot.distancePayout){
                        isLocal = true
                    }

                    // This guard keeps repeated availability checks from registering a second
                    // message listener.
                    if(spotMessageListener == null){
                        listenToSpotMessages()
                    }

                    val label: TextView = findViewById(R.id.spothub_infolabel)
                    label.text = "This Spotchat is open for everyone, and you can start interacting now"
                    hideTextInput(false)

                }
                "Local" -> {

                    val teleportBtn: TextView = findViewById(R.id.spothub_teleport_btn)
                    teleportBtn.visibility = View.GONE	

                    if(currentLocation == null){
                        val label: TextView = findViewById(R.id.spothub_infolabel)
                        label.text = "This is a local Spotchat. We can not get your location, please make sure you are sharing it"
                        hideTextInput(true)
                    }else if(meterDistance > spotAnnotation.spot.distancePayout){
                        val label: TextView = findViewById(R.id.spothub_infolabel)
                        label.text = "You are out of range of this Spot, and are not able to participate in the Spotchat"
                        hideTextInput(true)
                    }else{

                        isLocal = true
                        if(spotMessageListener == null){
                            listenToSpotMessages()
                        }
                        hideTextInput(false)
                        val label: TextView = findViewById(R.id.spothub_infolabel)
                        label.text = "You are inside the range of this local Spotchat and can start chatting with other local users"

                    }


                }
                "Teleport" -> {
                    // Messages are listened to before the location and range checks, so the chat
                    // stays readable even when sending is hidden.
                    if(spotMessageListener == null){
                        listenToSpotMessages()
                    }

                    if(currentLocation == null){
                        val label: TextView = findViewById(R.id.spothub_infolabel)
                        label.text = "This is a teleport Spotchat. We can not get your location, please make sure you are sharing it"
                        hideTextInput(true)

                        val teleportBtn: TextView = findViewById(R.id.spothub_teleport_btn)
                        teleportBtn.visibility = View.GONE

                        return
                    }

                    if(meterDistance > spotAnnotation.spot.distancePayout){
                        // Call for spotchat specific teleport
                        serverRequest.spotchatCheckTeleport(this.spotAnnotation.spot) { checkResponse ->
                            if(checkResponse.success){
                                teleportToggle(true)
                                isTeleported = true
                                hideTextInput(false)

                                val teleportBtn: TextView = findViewById(R.id.spothub_teleport_btn)
                                teleportBtn.visibility = View.GONE

                                // timeData holds the remaining teleport duration and is formatted
                                // for display.
                                if(checkResponse.timeData != null){
                                    val label: TextView = findViewById(R.id.spothub_infolabel)
                                    label.text = "You are teleported to this chat for another ${CommonHelper().convertFromDuration(checkResponse.timeData!!)}"
                                }else{
                                    isTeleported = true
                                    val label: TextView = findViewById(R.id.spothub_infolabel)
                                    label.text = "You are teleported to this chat"
                                }

                            }else{
                                teleportToggle(false)
                                hideTextInput(true)

                                Log.d("TELEPORT", "The price is ${checkResponse.price}")
                                // With no price, the label is left unchanged and teleportPrice and
                                // teleportCut keep their earlier values. A missing cut is stored
                                // as 0.0.
                                checkResponse.price?.let { price ->
                                    teleportPrice = price
                                    teleportCut = checkResponse.cut ?: 0.00
                                    val label: TextView = findViewById(R.id.spothub_infolabel)
                                    label.text = "You are out of range of this Spot, and you need to teleport to it to be able to chat. Pay $price Nano for one week access to the chat."
                                }
                            }
                        }

                    }else{
                        val label: TextView = findViewById(R.id.spothub_infolabel)
                        label.text = "You are inside the range of this Spotchat and can talk to other local or teleported users"

                        isLocal = true

                        val teleportBtn: TextView = findViewById(R.id.spothub_teleport_btn)
                        teleportBtn.visibility = View.GONE

                        hideTextInput(false)
                        teleportToggle(true)
                    }

                }
                "Closed" -> {

                    hideTextInput(true)
                    val teleportBtn: TextView = findViewById(R.id.spothub_teleport_btn)
                    teleportBtn.visibility = View.GONE
                    val label: TextView = findViewById(R.id.spothub_infolabel)
                    label.text = "This Spotchat is closed, only moderators can chat"
                    // A closed chat is still listened to, so everyone can read while the input
                    // stays hidden.
                    if(spotMessageListener == null){
                        listenToSpotMessages()
                    }

                }
                else -> {
                    val label: TextView = findViewById(R.id.spothub_infolabel)
                    label.text = "No Spotchat available"
                    hideTextInput(true)
                }
            }
        }

    }

    /**
     * The host gets the admin button without a moderator lookup. The moderator list is loaded
     * separately, and the host is appended to it if missing.
     */
    fun checkModerator(){
        UserManager.user?.let { user ->
            if(this.spotAnnotation.spot.hostAccount == user.accountID){
                showAdminBtn(true)
            }else{
                fb.isModerator(this.spotAnnotation.spot, user.person) { moderator ->
                    showAdminBtn(moderator)
                }
            }
            // moderators is assigned only in this callback, so reading it before the callback runs
            // throws UninitializedPropertyAccessException.
            fb.getModerators(this.spotAnnotation.spot, null) {moderatorArray ->
                this.moderators = moderatorArray
                if(!this.moderators.contains(this.spotAnnotation.spot.hostAccount)){
                    this.moderators.add(this.spotAnnotation.spot.hostAccount)
                }
            }

        }
    }

    /**
     * The admin controls and the spot info controls share the same place. Exactly one of the two
     * pairs is visible, and the bottom bar is always shown.
     */
    fun showAdminBtn(show: Boolean){
        val bottomBar: View = findViewById(R.id.spothub_bottom_btn_regular)
        bottomBar.visibility = View.VISIBLE

        if(show){
            val adminText: TextView = findViewById(R.id.spothub_bottom_admintext)
            adminText.visibility = View.VISIBLE
            val adminBtn: ImageView = findViewById(R.id.spothub_admin_btn)
            adminBtn.visibility = View.VISIBLE

            val spotInfoText: TextView = findViewById(R.id.spothub_bottom_spotinfotext)
            spotInfoText.visibility = View.INVISIBLE
            val spotInfoBtn: ImageView = findViewById(R.id.spothub_spotinfo_btn)
            spotInfoBtn.visibility = View.INVISIBLE
        }else{
            val adminText: TextView = findViewById(R.id.spothub_bottom_admintext)
            adminText.visibility = View.INVISIBLE
            val adminBtn: ImageView = findViewById(R.id.spothub_admin_btn)
            adminBtn.visibility = View.INVISIBLE

            val spotInfoText: TextView = findViewById(R.id.spothub_bottom_spotinfotext)
            spotInfoText.visibility = View.VISIBLE
            val spotInfoBtn: ImageView = findViewById(R.id.spothub_spotinfo_btn)
            spotInfoBtn.visibility = View.VISIBLE
        }

    }

    /**
     * Passing false does nothing. spotChat is lateinit, so starting the mod room before it is
     * assigned throws.
     */
    fun toggleAdmin(adminMode: Boolean){
        if(adminMode){
            val intent = Intent(this, SpothubModroomActivity::class.java)
            intent.putExtra("spotAnnotation", this.spotAnnotation)
            intent.putExtra("spotChat", this.spotChat)
            intent.putExtra("spotChatSubscription", this.spotChatSubscription)
            this.startActivity(intent)
        }

    }


}
