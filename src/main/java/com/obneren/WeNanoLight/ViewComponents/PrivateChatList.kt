/*
 * Adapter that shows private chats as spotchat_cell rows in a RecyclerView. Each bind fills the
 * name, the relative last-message time, the last message and the muted marker at once, then
 * fetches the person record by account ID to pick a row picture. The picture is either a drawable
 * avatar or the stored big image, downloaded from Firebase Storage and loaded with Picasso. The
 * holder's tag holds the bound account ID so that late callbacks can tell whether the row was
 * recycled. A row click hands the chat at the holder's current position to onItemClick.
 */
package com.obneren.WeNanoLight.ViewComponents

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.squareup.picasso.Picasso
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.CommonHelper
import com.obneren.WeNanoLight.Helpers.inflate
import com.obneren.WeNanoLight.Models.PrivateChat
import com.obneren.WeNanoLight.R
import com.obneren.WeNanoLight.WeNanoApp

class PrivateChatList(private val privateChats: ArrayList<PrivateChat>) : RecyclerView.Adapter<PrivateChatList.PrivateChatHolder>() {

    var selectedItem: View? = null
    var onItemClick: ((PrivateChat) -> Unit)? = null
    /**
     * JvmName is needed because the setter of the onItemClick property already compiles to a
     * method with this name and parameter type; without the rename the two would clash on the JVM.
     */
    @JvmName("setOnItemClickFn") fun setOnItemClick(click: (PrivateChat) -> Unit) { onItemClick = click }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrivateChatHolder {
        val inflatedView = parent.inflate(R.layout.spotchat_cell, false)
        return PrivateChatHolder(inflatedView)
    }

    override fun onBindViewHolder(holder: PrivateChatHolder, position: Int) {
        val itemSpotMessage = privateChats[position]
        // The tag has to be set before bindActivity, because the asynchronous callbacks started
        // there compare their account ID against it.
        holder.tag = itemSpotMessage.accountID
        holder.bindActivity(itemSpotMessage)
        Log.d("ITEMSPOTMESSAGE", itemSpotMessage.toString())
    }

    override fun getItemCount(): Int {
        Log.d("Nr of activities", privateChats.size.toString())
        return privateChats.size
    }

    inner class PrivateChatHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        private var view: View = v
        private var privateChat: PrivateChat? = null
        private val storage = Firebase.storage
        private val storageRef = storage.reference
        var tag = ""

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // The position is NO_POSITION while the holder is being removed or waits for layout;
            // indexing with it would go out of bounds.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            Log.d("spotchatfrominside", privateChats[adapterPosition].userName)
            onItemClick?.invoke(privateChats[adapterPosition])
        }

        fun bindActivity(privateChat:PrivateChat) {
            this.privateChat = privateChat
            val titleImage = view.findViewById<ImageView>(R.id.spotchat_image)
            titleImage.clipToOutline = true
            val appContext = WeNanoApp.getInstance().applicationContext
            val fbHelper = FirebaseHelper()
            fbHelper.getPersonFromDB(privateChat.accountID){
                // Results are dropped when no person is found or when the holder's tag no longer
                // matches this chat.
                if(it != null && tag == privateChat.accountID){
                    val storage = Firebase.storage
                    val storageRef = storage.reference
                    val context = WeNanoApp.getInstance().applicationContext
                    // The drawable avatar is used when the person prefers it or has an empty small
                    // image; otherwise the big image is fetched from storage.
                    if (it.useAvatar || it.imageSmall == "") {
                        val avatarString = it.avatarKey.toLowerCase()
                        // Fall back to the default avatar only when no key is set
                        var imageResource = R.drawable.alien
                        if (avatarString != "") {
                            // The lower-cased avatar key is looked up as a drawable name in the
                            // app package; if no drawable has that name, the identifier is 0.
                            imageResource = context.resources.getIdentifier(
                                avatarString,
                                "drawable",
                                context.getPackageName()
                            )
                        }
                        view.findViewById<ImageView>(R.id.spotchat_image).setImageResource(imageResource)
                    } else {
                        val imageRef = storageRef.child(it.imageBig)
                        imageRef.downloadUrl.addOnSuccessListener { uri ->
                            // Skip the result if this holder was rebound to another chat meanwhile
                            if(tag == privateChat.accountID) {
                                Picasso.get().load(uri).into(view.findViewById<ImageView>(R.id.spotchat_image))
                            }
                        }
                    }

                }

            }
                view.findViewById<TextView>(R.id.spotchat_title).text =
                    privateChat.userName
                // The age is in seconds, so lastMessageTime is treated as epoch seconds; for
                // example, a current time of 1000 s and a last message at 940 s give 60.
                val age = System.currentTimeMillis() / 1000 - privateChat.lastMessageTime
                val lastMessageTime = CommonHelper().convertFromDuration(age).toString()
                // Only "now" is shown alone; every other duration text gets " ago" appended.
                if (lastMessageTime == "now") {
                    view.findViewById<TextView>(R.id.spotchat_lastmessage_time).text =
                        lastMessageTime
                } else {
                    view.findViewById<TextView>(R.id.spotchat_lastmessage_time).text =
                        "$lastMessageTime ago"
                }

                view.findViewById<TextView>(R.id.spotchat_lastmessage).text =
                    privateChat.lastMessage
                // GONE rather than INVISIBLE, so an unmuted row leaves no gap where the marker
                // would be.
                view.findViewById<TextView>(R.id.spotchat_muted).visibility =
                    if (privateChat.muted) View.VISIBLE else View.GONE
            }
        }
}
