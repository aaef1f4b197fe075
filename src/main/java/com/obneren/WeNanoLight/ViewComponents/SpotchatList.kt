/*
 * Adapts a list of SpotChat entries to a RecyclerView, showing one cell per chat with its title,
 * icon, muted marker and a preview of the last message with its age. Cells are built in
 * onCreateViewHolder and filled by SpotChatHolder.bindActivity. A row tap goes through the
 * holder's onClick, which looks the chat up by its current adapter position and passes it to
 * onItemClick, a callback the caller provides. Charity titles arrive asynchronously, so the holder
 * remembers which chat it is showing and ignores late results meant for a chat it no longer shows.
 */
package com.obneren.WeNanoLight.ViewComponents

import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.CommonHelper
import com.obneren.WeNanoLight.Helpers.inflate
import com.obneren.WeNanoLight.Models.SpotChat
import com.obneren.WeNanoLight.R
import com.obneren.WeNanoLight.WeNanoApp
import kotlinx.android.synthetic.main.spotchat_cell.view.*

import java.util.ArrayList
import java.util.Date

class SpotchatList(private val spotChats: ArrayList<SpotChat>) : RecyclerView.Adapter<SpotchatList.SpotChatHolder>() {
    var onItemClick: ((SpotChat) -> Unit)? = null
    /**
     * JvmName is needed because the property onItemClick already produces a JVM setter
     * setOnItemClick taking the same function type, and the two would otherwise clash.
     */
    @JvmName("setOnItemClickFn") fun setOnItemClick(click: (SpotChat) -> Unit) { onItemClick = click }
    var selectedItem: View? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpotChatHolder {
        val view = parent.inflate(R.layout.spotchat_cell, false)

        return SpotChatHolder(view)
    }

    override fun onBindViewHolder(holder: SpotChatHolder, position: Int) {
        val currentSpotMessage: SpotChat = spotChats[position]
        holder.bindActivity(currentSpotMessage)
        Log.d("ITEMSPOTMESSAGE", "$currentSpotMessage")
    }

    override fun getItemCount(): Int {
        Log.d("Nr of activities", spotChats.count().toString())
        return spotChats.count()
    }


    inner class SpotChatHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        private var view: View = v
        private var spotChat: SpotChat? = null


        init {
            v.setOnClickListener(this)
        }
        private val storage = Firebase.storage
        private val storageRef = storage.reference

        override fun onClick(v: View) {
            // adapterPosition is NO_POSITION while the row is being removed or laid out again, and
            // indexing with it would throw, so the click is dropped.
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) return
            Log.d("spotchatfrominside", spotChats[position].spot.title)
            onItemClick?.invoke(spotChats[position])
        }

                fun bindActivity(spotChat: SpotChat) {
            // The bound chat is kept so the charity callback below can tell whether this holder
            // has since been recycled for another chat.
            this.spotChat = spotChat
            val context = WeNanoApp.getInstance().applicationContext

            if (spotChat.isModchat) {
                view.spotchat_title.text = "${spotChat.spot.title} modchat"
                view.spotchat_image.setImageResource(R.drawable.user_spot)
            } else {
                if (spotChat.spot.isCharity) {
                    view.spotchat_title.text = "${spotChat.spot.title}"
                    FirebaseHelper().getCharity(spotChat.spot.charityID) {
                        // The === identity check stops a slow getCharity reply from renaming a
                        // cell that now shows a different chat.
                        if (it != null && this@SpotChatHolder.spotChat === spotChat) {
                            view.spotchat_title.text = "${it.title}"

                        }
                    }
                    view.spotchat_image.setImageResource(R.drawable.charity_mapicon)

                } else {
                    view.spotchat_image.setImageResource(R.drawable.active_spot)
                    view.spotchat_title.text = "${spotChat.spot.title}"
                }
            }

            // Visibility is set in both cases so a recycled cell never keeps the previous chat's
            // muted marker.
            view.spotchat_muted.visibility =
                if (spotChat.muted) View.VISIBLE else View.GONE

            if (spotChat.lastMessage != null) {
                // Copying lastMessage into a local lets the compiler smart-cast it, which it can't
                // do on the property itself.
                val message = spotChat.lastMessage
                if (message != null) {
                    // Date().time is in milliseconds, so dividing by 1000 compares in seconds; for
                    // example, now 1000 and lastMessageTime 940 give 60 seconds passed.
                    val currentTimeStamp = Date().time / 1000
                    val timePassedInSeconds = currentTimeStamp - spotChat.lastMessageTime
                    val timePassed = CommonHelper().convertFromDuration(timePassedInSeconds).toString()

                    // Only the literal "now" is shown bare; every other duration text gets " ago"
                    // appended.
                    if (timePassed == "now") {
                        view.spotchat_lastmessage_time.text = timePassed
                    } else {
                        view.spotchat_lastmessage_time.text = "$timePassed ago"
                    }

                    if (message.includesTransation) {
                        view.spotchat_lastmessage.text = "${message.senderUserName} sent ${message.amount} Nano to ${message.receiverUserName}"
                    } else {
                        view.spotchat_lastmessage.text = "${message.senderUserName}: ${message.message}"
                    }
                }
            } else {
                // Both texts are cleared so a recycled cell doesn't show the last message of the
                // chat it held before.
                view.spotchat_lastmessage_time.text = ""
                view.spotchat_lastmessage.text = ""
            }
        }
    }
}
