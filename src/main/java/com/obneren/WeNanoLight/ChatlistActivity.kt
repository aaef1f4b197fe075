/*
 * Shows a screen that switches between the user's spot chats and private chats with a chip group,
 * loads each list from Firebase, and opens the matching chat screen when a row is tapped. Becoming
 * visible or changing the chip leads to getSpotChats or getPrivateChats. Spot chats take two
 * steps: every subscription fetches its last message, and once all have answered getModChats adds
 * the moderated spots, sorts the merged list newest first and builds a new adapter. Each loader
 * checks the checked chip before attaching its adapter, so a late response does not replace the
 * other tab's list. A tap resolves the spot annotation and subscription before it launches the
 * spot hub, charity hub or mod room.
 */
package com.obneren.WeNanoLight

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.firebase.auth.FirebaseAuth
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.SpotHelper
import com.obneren.WeNanoLight.Models.PrivateChat
import com.obneren.WeNanoLight.Models.SpotChat
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.ViewComponents.PrivateChatList
import com.obneren.WeNanoLight.ViewComponents.SpotchatList

/**
 * The single RecyclerView is shared by both tabs. Each finished load attaches a new adapter to it
 * instead of editing the items of the adapter already attached.
 */
class ChatlistActivity:  AppCompatActivity() {
    private lateinit var  auth: FirebaseAuth
    private lateinit var linearLayoutManager: LinearLayoutManager;
    /**
     * getModChats replaces this on every completed load, so any click handler has to be set on the
     * new instance, as that method does.
     */
    private lateinit var spotChatAdapter: SpotchatList
    private lateinit var privateChatAdapter: PrivateChatList
    private var spotChat: SpotChat?  = null
    private val c: Context = WeNanoApp.getInstance().applicationContext
    val fb = FirebaseHelper()
    val tag = "ChatlistActivity"
    /**
     * Holds the merged and sorted result of the last spot chat load. getModChats rebinds the field
     * to a new list rather than filling this one.
     */
    var spotChats =  ArrayList<SpotChat>()
    var privateChats = ArrayList<PrivateChat>()


    /**
     * Sets up the layout manager and the adapters, then marks the spot chats chip as checked. The
     * data itself is first loaded from onStart.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chatlist)
        // Keeps the soft keyboard hidden when the screen opens, since the screen has no text input
        // of its own.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // Initialize Firebase Auth
        auth = FirebaseAuth.getInstance()
        linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.chatlist_recycleview).layoutManager = linearLayoutManager
        spotChatAdapter = SpotchatList(spotChats)
        privateChatAdapter = PrivateChatList(privateChats)
        spotChatAdapter.setOnItemClick {
                spotChat ->
            Log.d(tag, spotChat.spot.title)
            this@ChatlistActivity.spotChat = spotChat
        }
        // addStyle runs before handleListeners, so checking the spot chats chip there does not
        // fire the change listener and start an extra load.
        addStyle()
        handleListeners()
    }

    /**
     * Reloads whichever tab is checked each time the screen becomes visible, so returning from a
     * chat screen shows current last messages and order.
     */
    override fun onStart() {
        super.onStart()
        updateStyle()
    }


    /**
     * When a stopped activity comes back, Android calls onRestart and then onStart, so updateStyle
     * runs from both in that case.
     */
    override fun onRestart() {
        super.onRestart()
        updateStyle()
    }

    private fun addStyle(){
        findViewById<TextView>(R.id.chatlist_header).text = "Subscribed Spotchats"
        findViewById<Chip>(R.id.chatlist_selection_spotchats).isChecked = true
    }

    /**
     * Sets the header and starts the loader for the checked chip. If no chip is checked, neither
     * branch matches and no load starts.
     */
    fun updateStyle(){
        when (findViewById<ChipGroup>(R.id.chatlist_selection_cg).getCheckedChipId()) {
            findViewById<Chip>(R.id.chatlist_selection_spotchats).id -> {
                findViewById<TextView>(R.id.chatlist_header).text = "Subscribed Spotchats"
                getSpotChats()

            }
            findViewById<Chip>(R.id.chatlist_selection_privatechats).id -> {
                findViewById<TextView>(R.id.chatlist_header).text = "Private Chats"
                getPrivateChats()
            }
        }

    }
    /**
     * The chip listener repeats the branch logic of updateStyle. A change to a header text or to
     * the choice of loader has to be made in both places to stay consistent.
     */
    fun handleListeners(){
        findViewById<Button>(R.id.chatlist_close_btn).setOnClickListener {
            finish()
        }

        findViewById<ChipGroup>(R.id.chatlist_selection_cg).setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                findViewById<Chip>(R.id.chatlist_selection_spotchats).id -> {
                    findViewById<TextView>(R.id.chatlist_header).text = "Subscribed Spotchats"
                    getSpotChats()

                }
                findViewById<Chip>(R.id.chatlist_selection_privatechats).id -> {
                    findViewById<TextView>(R.id.chatlist_header).text = "Private Chats"
                    getPrivateChats()
                }

            }
        }
    }

        fun getBusinessChats() {

        }

        /**
         * Builds one SpotChat per subscription from that spot's last message. Once every callback
         * has returned, it hands the complete list to getModChats, which finishes the merge and
         * the display.
         */
        fun getSpotChats() {
            val tempspotChats =  ArrayList<SpotChat>()
            fb.getSubscribedSpots() {subscriptions ->                Log.d(tag, "Number of subscribes spots ${subscriptions.size}")
            // With no subscriptions there is no last message to wait for, so the mod chats are
            // fetched right away.
            if (subscriptions.isEmpty()) getModChats(tempspotChats)

            for (subscription in subscriptions) {
                val muted = subscription.muted
                fb.getLastSpotMessages(subscription.spot) { lastMessage ->
                    val chats = SpotChat( subscription.spot, lastMessage, lastMessage?.timeSent ?: 0.0, muted)
                    tempspotChats.add(chats)
                    // Each last-message callback adds one entry, and the list is only passed on
                    // once every subscription has answered. Arrival order does not matter because
                    // the merged list is sorted later.
                    if (tempspotChats.size == subscriptions.size) {
                        getModChats(tempspotChats)
                    }
                }
            }
        }
    }
        /**
         * Does anything only when UserManager.user is set; otherwise no list is built or attached.
         * It adds one mod chat per moderated spot, merges them with the given spot chats, sorts by
         * last message time descending and attaches a new adapter if the spot chats chip is
         * checked.
         */
        fun getModChats(spotChats: ArrayList<SpotChat>){
            val person = UserManager.user
            if (person != null) {
                val tempmodChats = ArrayList<SpotChat>()
                // The device id is read once per load and passed to SpotHelper.getSpotAnnotation
                // whenever a row in the resulting list is tapped.
                val androidID =  Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) // get device id
                fb.getModdedSpots( ) { moddedSpots ->
                    if (moddedSpots.size == 0){
                        // No moderated spots, so tempmodChats is empty and the list holds only the
                        // subscribed chats, newest first. The adapter is attached only if the spot
                        // chats chip is still checked.
                        this.spotChats =  ArrayList((tempmodChats +  spotChats).sortedByDescending { it.lastMessageTime })
                        spotChatAdapter = SpotchatList( this.spotChats )
                        spotChatAdapter.setOnItemClick {
                            spotChat ->
                            Log.d("SpotChat Clicked", spotChat.spot.title)
                            // A tap first resolves the spot annotation, then the user's
                            // subscription for the spot's account. Both results are put into the
                            // launched activity's intent as extras together with the tapped chat.
                            SpotHelper.getSpotAnnotation(androidID, spotChat.spot, true) { spotAnnotation ->
                                // get spot
                                FirebaseHelper().getSubscribedSpot(spotAnnotation.spot.spotAccount ) { subscription->
                                    if (!spotChat.isModchat) {
                                        // Charity spots open the charity hub only when getCharity
                                        // returns a charity. A null result leaves the tap without
                                        // any visible effect.
                                        if (spotAnnotation.spot.isCharity){
                                            fb.getCharity(spotAnnotation.spot.charityID){charity->
                                                if (charity!= null){
                                                    val intent = Intent(this@ChatlistActivity, CharityhubActivity::class.java)
                                                    intent.putExtra("spotAnnotation", spotAnnotation)
                                                    intent.putExtra("spotChat", spotChat)
                                                    intent.putExtra("charity", charity)
                                                    intent.putExtra("spotChatSubscription", subscription)
                                                    startActivity(intent)
                                                }
                                            }
                                        }else {
                                            val intent =
                                                Intent(
                                                    this@ChatlistActivity,
                                                    SpothubActivity::class.java
                                                )
                                            intent.putExtra("spotAnnotation", spotAnnotation)
                                            intent.putExtra("spotChat", spotChat)
                                            intent.putExtra("spotChatSubscription", subscription)
                                            startActivity(intent)
                                        }
                                    }else{
                                        val intent = Intent(this@ChatlistActivity, SpothubModroomActivity::class.java)
                                        intent.putExtra("spotAnnotation", spotAnnotation)
                                        intent.putExtra("spotChat", spotChat)
                                        intent.putExtra("spotChatSubscription", subscription)
                                        startActivity(intent)
                                    }

                                }
                            }

                        }
                        // Attaches the adapter only if the spot chats chip is still checked. That
                        // way a response arriving after the user switched to private chats leaves
                        // that list in place.
                        if (findViewById<ChipGroup>(R.id.chatlist_selection_cg).getCheckedChipId() == findViewById<Chip>(R.id.chatlist_selection_spotchats).id) {
                            findViewById<RecyclerView>(R.id.chatlist_recycleview).adapter = spotChatAdapter
                            findViewById<RecyclerView>(R.id.chatlist_recycleview).adapter?.notifyDataSetChanged()
                        }

                    }else {
                        // Each moderated spot starts its own last-message request, and the
                        // callbacks may come back in any order.
                        for (modchat in moddedSpots) {
                            val muted = modchat.muted
                            fb.getLastModMessages(modchat.spot) { lastMessage ->
                                val chats =
                                    SpotChat(modchat.spot, lastMessage, lastMessage?.timeSent ?: 0.0, muted, true)
                                tempmodChats.add(chats)
                                // This uses the same completion count as getSpotChats, so the
                                // merge, the new adapter and the attach run once, when the last
                                // mod chat arrives.
                                if (tempmodChats.size == moddedSpots.size) {
                                    // Mod chats and subscribed chats are merged and ordered newest
                                    // first. For example, last message times 120.0, 0.0 and 50.0
                                    // come out as 120.0, 50.0, 0.0.
                                    this.spotChats =
                                        ArrayList((tempmodChats + spotChats).sortedByDescending { it.lastMessageTime })
                                    spotChatAdapter = SpotchatList(this.spotChats)
                                    spotChatAdapter.setOnItemClick { spotChat ->
                                        Log.d("SpotChat Clicked", spotChat.spot.title)
                                        SpotHelper.getSpotAnnotation(
                                            androidID,
                                            spotChat.spot,
                                            true
                                        ) { spotAnnotation ->
                                            // get spot
                                            FirebaseHelper().getSubscribedSpot( spotAnnotation.spot.spotAccount ) { subscription ->
                                                if (!spotChat.isModchat) {
                                                    if (spotAnnotation.spot.isCharity){
                                                        fb.getCharity(spotAnnotation.spot.charityID){charity->
                                                            if (charity!= null){
                                                                val intent = Intent(this@ChatlistActivity, CharityhubActivity::class.java)
                                                                intent.putExtra("spotAnnotation", spotAnnotation)
                                                                intent.putExtra("spotChat", spotChat)
                                                                intent.putExtra("charity", charity)
                                                                intent.putExtra("spotChatSubscription", subscription)
                                                                startActivity(intent)
                                                            }
                                                        }
                                                    }else {
                                                        val intent =
                                                            Intent(
                                                                this@ChatlistActivity,
                                                                SpothubActivity::class.java
                                                            )
                                                        intent.putExtra("spotAnnotation", spotAnnotation)
                                                        intent.putExtra("spotChat", spotChat)
                                                        intent.putExtra("spotChatSubscription", subscription)
                                                        startActivity(intent)
                                                    }
                                                } else {
                                                    // Taps on mod chats check moderator status first. If
                                                    // the user is neither a moderator nor the spot's
                                                    // host, nothing opens.
                                                    fb.isModerator(spotAnnotation.spot, person.person) { isMod ->
                                                        // moderators and the spot host may enter the mod room
                                                        if (isMod || person.accountID == spotAnnotation.spot.hostAccount) {
                                                            val intent = Intent(
                                                                this@ChatlistActivity,
                                                                SpothubModroomActivity::class.java
                                                            )
                                                            intent.putExtra(
                                                                "spotAnnotation",
                                                                spotAnnotation
                                                            )
                                                            intent.putExtra("spotChat", spotChat)
                                                            intent.putExtra(
                                                                "spotChatSubscription",
                                                                subscription
                                                            )
                                                            startActivity(intent)
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                    }
                                    // This is the same chip check as in the branch without
                                    // moderated spots, so a late mod chat result does not replace
                                    // the private chat list.
                                    when (findViewById<ChipGroup>(R.id.chatlist_selection_cg).getCheckedChipId()) {
                                        findViewById<Chip>(R.id.chatlist_selection_spotchats).id -> {
                                            findViewById<RecyclerView>(R.id.chatlist_recycleview).adapter =
                                                spotChatAdapter
                                            findViewById<RecyclerView>(R.id.chatlist_recycleview).adapter?.notifyDataSetChanged()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    /**
     * Fetches the private chats, sorts them newest first by last message time and installs a new
     * adapter. Taps on that adapter load the other person's record before the chat opens.
     */
    private fun getPrivateChats() {
        fb.getPrivateChats() { privateChats ->
            this.privateChats = ArrayList(privateChats.sortedByDescending { it.lastMessageTime })

            // The adapter gets its own copy of the list, so a later reassignment of privateChats
            // does not change the rows it shows.
            privateChatAdapter = PrivateChatList( ArrayList(this.privateChats) )
            privateChatAdapter.setOnItemClick {
                    privateChat ->
                Log.d("PrivateChat Clicked", privateChat.userName)
                // The private chat screen opens only if the person lookup returns a non-null
                // record. Otherwise the tap is only logged.
                fb.getPersonFromDB(privateChat.accountID){
                    person->
                    if (person!=null){
                        val intent = Intent(this@ChatlistActivity, PrivateChatActivity::class.java)
                        intent.putExtra("person", person)
                        intent.putExtra("privateChat", privateChat)
                        startActivity(intent)
                    }
            }
                }
            // Attaches the adapter only while the private chats chip is checked, just as the spot
            // chat loaders check their own chip.
            when(findViewById<ChipGroup>(R.id.chatlist_selection_cg).getCheckedChipId()) {
                findViewById<Chip>(R.id.chatlist_selection_privatechats).id ->
                {
                    findViewById<RecyclerView>(R.id.chatlist_recycleview).adapter = privateChatAdapter
                    findViewById<RecyclerView>(R.id.chatlist_recycleview).adapter?.notifyDataSetChanged()
                }
            }

        }
    }

}
