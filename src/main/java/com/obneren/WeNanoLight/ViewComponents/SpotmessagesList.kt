/*
 * Shows a list of SpotMessage entries in a RecyclerView using two cell layouts: a plain message
 * cell and a transaction-style cell used for transfers, shared media and market items.
 * getItemViewType picks the layout from each message's flags, and onBindViewHolder passes the
 * current message and the one before it to the holder's bindActivity. bindActivity first clears
 * what a recycled cell still shows, then loads sender (and receiver) images from drawable
 * resources or Firebase Storage through Picasso, and fills in the texts. The moderator, member and
 * reported-message lists set by the caller are read only while binding, so a change to them shows
 * in cells bound after it. Click and long-click callbacks look up the message by the holder's
 * current adapter position when the event fires.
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
import com.obneren.WeNanoLight.Helpers.CommonHelper
import com.obneren.WeNanoLight.Helpers.inflate
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.R
import com.obneren.WeNanoLight.WeNanoApp

/**
 * Adapter over the given list, which is kept as passed and indexed directly by position, so the
 * list and the adapter's notifications must stay in step.
 */
class SpotmessagesList(private val spotMessages: ArrayList<SpotMessage>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Callbacks stay null until set; while null, taps and long presses are ignored by the holders.
     */
    var onItemClick: ((SpotMessage) -> Unit)? = null
    var onItemHold: ((SpotMessage) -> Unit)? = null
    /**
     * JvmName is needed because the JVM setter Kotlin makes for the var above has the same name
     * and signature as this function; renaming this one avoids the clash.
     */
    @JvmName("setOnItemClickFn") fun setOnItemClick(click: (SpotMessage) -> Unit) { onItemClick = click }
    @JvmName("setOnItemHoldFn") fun setOnItemHold(hold: (SpotMessage) -> Unit) { onItemHold = hold }
    var selectedItem: View? = null
    val commonHelper = CommonHelper()
    /**
     * Returned by getItemViewType and compared in onCreateViewHolder and onBindViewHolder to
     * choose the layout and the holder class.
     */
    val TYPE_REGULAR = 1
    val TYPE_TRANSACTION = 2
    /**
     * Moderators and members hold sender identifiers, matched against SpotMessage.sender in
     * setUserIcon.
     */
    var moderators = ArrayList<String>()
    var members = ArrayList<String>()
    /**
     * Holds message IDs, matched against SpotMessage.ID to show the reported overlay.
     */
    var reportedMessages = ArrayList<String>()
    /**
     * Each setter swaps in the caller's list without copying, so later changes the caller makes to
     * that list are seen at the next bind.
     */
    @JvmName("setModeratorsFn") fun setModerators(list: ArrayList<String>) { moderators = list }
    @JvmName("setMembersFn") fun setMembers(list: ArrayList<String>) { members = list }
    @JvmName("setReportedMessagesFn") fun setReportedMessages(list: ArrayList<String>) { reportedMessages = list }

    /**
     * Any viewType other than TYPE_TRANSACTION gets the regular cell.
     */
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_TRANSACTION) {
            val coll = parent.inflate(R.layout.spotmessage_transaction_cell, false)
            return TransactionHolder(coll)
        } else {
            val coll = parent.inflate(R.layout.spotmessage_regular_cell, false)
            return SpotMessageHolder(coll)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Any one of the three flags is enough; for example a media post with no transaction still
        // gets the transaction layout.
        if (spotMessages[position].includesTransation || spotMessages[position].isMedia || spotMessages[position].isMarketItem) {
            return TYPE_TRANSACTION
        } else {
            return TYPE_REGULAR
        }
    }

    /**
     * The previous message lets the regular cell decide whether to hide its sender header; at
     * position 0 there is none, so the header is always shown.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var formerSpotMessage: SpotMessage?
        formerSpotMessage = if (position > 0) {
            spotMessages[position - 1]
        } else {
            null
        }

        val currentSpotMessage = spotMessages[position]
        // The type is worked out again from the position, so the cast matches the holder that
        // onCreateViewHolder built for that same type.
        if (getItemViewType(position) == TYPE_TRANSACTION) {
            (holder as TransactionHolder).bindActivity(currentSpotMessage, formerSpotMessage)
            // Image downloads started in bindActivity finish later and compare this tag with their
            // message ID, so a holder already rebound to another message ignores the late result.
            holder.tag = spotMessages[position].ID
        } else {
            (holder as SpotMessageHolder).bindActivity(currentSpotMessage, formerSpotMessage)
            holder.tag = spotMessages[position].ID
        }

    }

    override fun getItemCount(): Int {
        return spotMessages.size
    }

    /* ****************** Spot Message Holder ***************** */
    inner class SpotMessageHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener, View.OnLongClickListener {
        var view: View = v
        /**
         * Root Storage reference; image names from the message are resolved as child paths under
         * it.
         */
        private val storage = Firebase.storage
        private val storageRef = storage.reference
        /**
         * ID of the message this holder was last bound to, written by the adapter after each bind.
         */
        var tag: String = ""
        private var spotMessage: SpotMessage? = null


        init {
            v.setOnClickListener(this)
            v.setOnLongClickListener(this)
        }

        /**
         * Position is NO_POSITION while the item is being removed or laid out; the guard keeps
         * spotMessages from being indexed with it.
         */
        override fun onClick(v: View) {
            if (adapterPosition != RecyclerView.NO_POSITION) onItemClick?.invoke(spotMessages[adapterPosition])
        }

        override fun onLongClick(v: View): Boolean {
            if (adapterPosition != RecyclerView.NO_POSITION) onItemHold?.invoke(spotMessages[adapterPosition])
            // Returning true consumes the long press, so the same touch does not also trigger
            // onClick.
            return true

        }

        /**
         * Resets the recycled views first, then sets image, header visibility, texts and the
         * overlay state, so nothing from a previous message remains.
         */
        fun bindActivity(spotMessage: SpotMessage, formerSpotMessage: SpotMessage?) {
            this.spotMessage = spotMessage
            // Seconds, since timeSent is compared with the clock divided by 1000 further down; 5 *
            // 60 = 300.
            val TIME_HOLD = 5 * 60


            // Cancelling the pending Picasso load and clearing the drawable stops an earlier
            // sender's picture from appearing in the reused cell.
            Picasso.get().cancelRequest(view.findViewById<ImageView>(R.id.spotmessagecell_sender_image))
            view.findViewById<ImageView>(R.id.spotmessagecell_sender_image).setImageDrawable(null)
            view.findViewById<ImageView>(R.id.spotmessagecell_sender_image).clipToOutline = true
            view.findViewById<ImageView>(R.id.spotmessagecell_usericon_image).setImageDrawable(null)
            val context = WeNanoApp.instance.applicationContext
            // "drawable" names a bundled resource (the alien one when the name is empty), "image"
            // names a Storage path, and any other type falls back to the alien drawable.
            if (spotMessage.imageType == "drawable") {
                var imageResource = R.drawable.alien
                if (spotMessage.imageName != "") {
                    // getIdentifier returns 0 when no drawable has that name.
                    imageResource = context.resources.getIdentifier(spotMessage.imageName.toString(), "drawable", context.packageName)
                }
                view.findViewById<ImageView>(R.id.spotmessagecell_sender_image).setImageResource(imageResource)
            } else if (spotMessage.imageType == "image") {
                // The download URL is fetched asynchronously; the load runs only if the holder
                // still shows this message when it arrives.
                val imageRef = storageRef.child(spotMessage.imageName)
                imageRef.downloadUrl.addOnSuccessListener { uri ->
                    if (tag == spotMessage.ID) {
                        Picasso.get().load(uri).into(view.findViewById<ImageView>(R.id.spotmessagecell_sender_image))
                    }
                }
            } else {
                view.findViewById<ImageView>(R.id.spotmessagecell_sender_image).setImageResource(R.drawable.alien)
            }


            // Grouping example: same accountID, previous sent at 1000 and this one at 1200 gives
            // 200 < 300, and if the previous was a plain message the header is hidden; at 1400 the
            // gap is 400 and it shows. A previous transaction, media or market item always makes
            // the header show, since that one used the other layout.
            if (formerSpotMessage != null) {
                // if the sender of the activity is the same  and it was sent within 5 minutes that means the sequence of messages is still from one sender and do not need to show his data
                if (spotMessage.accountID == formerSpotMessage.accountID && spotMessage.timeSent - formerSpotMessage.timeSent < TIME_HOLD && !formerSpotMessage.includesTransation && !formerSpotMessage.isMedia && !formerSpotMessage.isMarketItem) {
                    // In the hidden case setUserIcon is skipped, and the icon stays cleared from
                    // the reset above.
                    view.findViewById<ImageView>(R.id.spotmessagecell_sender_image).visibility = View.GONE
                    view.findViewById<TextView>(R.id.spotmessagecell_from).visibility = View.GONE
                    view.findViewById<TextView>(R.id.spotmessagecell_time).visibility = View.GONE
                    view.findViewById<ImageView>(R.id.spotmessagecell_usericon_image).visibility = View.GONE

                } else {
                    view.findViewById<ImageView>(R.id.spotmessagecell_sender_image).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.spotmessagecell_from).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.spotmessagecell_time).visibility = View.VISIBLE
                    view.findViewById<ImageView>(R.id.spotmessagecell_usericon_image).visibility = View.VISIBLE
                    setUserIcon(spotMessage)

                }

            } else {
                view.findViewById<ImageView>(R.id.spotmessagecell_sender_image).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.spotmessagecell_from).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.spotmessagecell_time).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.spotmessagecell_usericon_image).visibility = View.VISIBLE
                setUserIcon(spotMessage)

            }



            view.findViewById<TextView>(R.id.spotmessagecell_from).text = spotMessage.senderUserName
            // Seconds elapsed since sending; the helper's "now" result is shown alone, any other
            // result gets " ago" appended.
            val duration = commonHelper.convertFromDuration(System.currentTimeMillis() / 1000 - spotMessage.timeSent).toString()
            if (duration == "now") {
                view.findViewById<TextView>(R.id.spotmessagecell_time).text = duration
            } else {
                view.findViewById<TextView>(R.id.spotmessagecell_time).text = duration + " ago"
            }
            view.findViewById<TextView>(R.id.spotmessagecell_message).text = spotMessage.message


            // Deleted takes precedence over reported: a deleted message shows only the delete
            // overlay even if its ID is in reportedMessages.
            if (spotMessage.deleted) {
                view.findViewById<View>(R.id.spotmessagecell_hidelayer).visibility = View.GONE
                view.findViewById<TextView>(R.id.spotmessagecell_report_text).visibility = View.GONE

                view.findViewById<View>(R.id.spotmessagecell_deletelayer).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.spotmessagecell_delete_text).visibility = View.VISIBLE

            } else if (reportedMessages.contains(spotMessage.ID)) {
                view.findViewById<View>(R.id.spotmessagecell_hidelayer).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.spotmessagecell_report_text).visibility = View.VISIBLE

                view.findViewById<View>(R.id.spotmessagecell_deletelayer).visibility = View.GONE
                view.findViewById<TextView>(R.id.spotmessagecell_delete_text).visibility = View.GONE
            } else {
                // Both overlays are hidden here so that a recycled cell does not keep an overlay
                // from the message it showed before.
                view.findViewById<View>(R.id.spotmessagecell_hidelayer).visibility = View.GONE
                view.findViewById<TextView>(R.id.spotmessagecell_report_text).visibility = View.GONE

                view.findViewById<View>(R.id.spotmessagecell_deletelayer).visibility = View.GONE
                view.findViewById<TextView>(R.id.spotmessagecell_delete_text).visibility = View.GONE

            }
        }

        /**
         * Badge precedence is moderator, then member, then local, then teleport; when none
         * matches, the icon stays empty from the reset in bindActivity.
         */
        private fun setUserIcon(spotMessage: SpotMessage) {
            if (moderators.contains(spotMessage.sender)) {
                view.findViewById<ImageView>(R.id.spotmessagecell_usericon_image).setImageResource(R.drawable.icon_moderator)
            } else if (members.contains(spotMessage.sender)) {
                view.findViewById<ImageView>(R.id.spotmessagecell_usericon_image).setImageResource(R.drawable.icon_member)
            } else if (spotMessage.fromLocal) {
                view.findViewById<ImageView>(R.id.spotmessagecell_usericon_image).setImageResource(R.drawable.icon_local)
            } else if (spotMessage.fromTeleport) {
                view.findViewById<ImageView>(R.id.spotmessagecell_usericon_image).setImageResource(R.drawable.icon_teleport)
            }
        }
    }
    /* ****************** Transaction Holder ***************** */
    inner class TransactionHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener, View.OnLongClickListener {
        /**
         * Transaction cell holder; click handling and the tag check work the same way as in
         * SpotMessageHolder.
         */
        var view: View = v
        private val storage = Firebase.storage
        private val storageRef = storage.reference
        var tag: String = ""
        private var spotMessage: SpotMessage? = null


        init {
            v.setOnClickListener(this)
            v.setOnLongClickListener(this)
        }
        override fun onClick(v: View) {
            if (adapterPosition != RecyclerView.NO_POSITION) onItemClick?.invoke(spotMessages[adapterPosition])
        }

        override fun onLongClick(v: View): Boolean {
            // True consumes the long press so no click follows it.
            if (adapterPosition != RecyclerView.NO_POSITION) onItemHold?.invoke(spotMessages[adapterPosition])
            return true
        }
        /**
         * Binds both the sender and the receiver image, then the description, time and message
         * text.
         */
        fun bindActivity(spotMessage: SpotMessage, formerSpotMessage: SpotMessage?) {
            this.spotMessage = spotMessage


            // Both image views are reset, since either one may still hold a load or picture from
            // the cell's previous message.
            Picasso.get().cancelRequest(view.findViewById<ImageView>(R.id.spotmessagecell_transaction_sender_image))
            Picasso.get().cancelRequest(view.findViewById<ImageView>(R.id.spotmessagecell_transaction_receiver_image))
            view.findViewById<ImageView>(R.id.spotmessagecell_transaction_sender_image).setImageDrawable(null)
            view.findViewById<ImageView>(R.id.spotmessagecell_transaction_receiver_image).setImageDrawable(null)
            view.findViewById<ImageView>(R.id.spotmessagecell_transaction_sender_image).clipToOutline = true
            view.findViewById<ImageView>(R.id.spotmessagecell_transaction_receiver_image).clipToOutline = true
            val context = WeNanoApp.instance.applicationContext

            // if there is user image
            if (spotMessage.imageType == "drawable") {
                var imageResource = R.drawable.alien
                if (spotMessage.imageName != "") {
                    imageResource = context.resources.getIdentifier(spotMessage.imageName.toString(), "drawable", context.packageName)
                }
                view.findViewById<ImageView>(R.id.spotmessagecell_transaction_sender_image).setImageResource(imageResource)
            } else if (spotMessage.imageType == "image") {
                val imageRef = storageRef.child(spotMessage.imageName)
                imageRef.downloadUrl.addOnSuccessListener { uri ->
                    if (tag == spotMessage.ID) {
                        Picasso.get().load(uri).into(view.findViewById<ImageView>(R.id.spotmessagecell_transaction_sender_image))
                    }
                }

            } else {
                view.findViewById<ImageView>(R.id.spotmessagecell_transaction_sender_image).setImageResource(R.drawable.alien)
            }

            // The receiver image follows the same rules as the sender image, using the receive*
            // fields.
            if (spotMessage.receiveImageType == "drawable") {
                var imageResource = R.drawable.alien
                if (spotMessage.receiveImageName != "") {
                    imageResource = context.resources.getIdentifier(spotMessage.receiveImageName.toString(), "drawable", context.packageName)
                }
                view.findViewById<ImageView>(R.id.spotmessagecell_transaction_receiver_image).setImageResource(imageResource)
            } else if (spotMessage.receiveImageType == "image") {
                val imageRef = storageRef.child(spotMessage.receiveImageName)
                imageRef.downloadUrl.addOnSuccessListener { uri ->
                    if (tag == spotMessage.ID) {
                        Picasso.get().load(uri).into(view.findViewById<ImageView>(R.id.spotmessagecell_transaction_receiver_image))
                    }
                }

            } else {
                view.findViewById<ImageView>(R.id.spotmessagecell_transaction_receiver_image).setImageResource(R.drawable.alien)
            }


            // Seconds since sending, computed the same way as in the regular cell.
            val duration = (System.currentTimeMillis() / 1000 - spotMessage.timeSent)

            Log.d("Timesincesent", spotMessage.message + " and time: " + duration)

            // Description precedence: media first, then market item, then charity, then a plain
            // transfer. Example: a media message with includesTransation, amount 2 and mediaType
            // "video" reads "<sender> tipped 2 Nano to a video".
            if (spotMessage.isMedia) {
                var mediatype = "a picture"
                // Only "movie" and "video" count as video; any other mediaType is described as a
                // picture.
                if (spotMessage.mediaType == "movie" || spotMessage.mediaType == "video") {
                    mediatype = "a video"
                }
                if (spotMessage.includesTransation) {
                    view.findViewById<TextView>(R.id.spotmessagecell_transaction_description).text = spotMessage.senderUserName + " tipped " + spotMessage.amount + " Nano to " + mediatype
                } else {
                    view.findViewById<TextView>(R.id.spotmessagecell_transaction_description).text = spotMessage.senderUserName + " shared " + mediatype
                    // A share without a tip has no receiver, so the receiver image is cleared.
                    view.findViewById<ImageView>(R.id.spotmessagecell_transaction_receiver_image).setImageDrawable(null)
                }
            } else if (spotMessage.isMarketItem) {
                view.findViewById<TextView>(R.id.spotmessagecell_transaction_description).text = spotMessage.senderUserName + " listed an item for sale"
            } else if (spotMessage.isCharity) {
                view.findViewById<TextView>(R.id.spotmessagecell_transaction_description).text = spotMessage.senderUserName + " donated " + spotMessage.amount + " Nano to " + spotMessage.receiverUserName
            } else {
                view.findViewById<TextView>(R.id.spotmessagecell_transaction_description).text = spotMessage.senderUserName + " sent " + spotMessage.amount + " Nano to " + spotMessage.receiverUserName
            }
            val durationText = CommonHelper().convertFromDuration(duration).toString()
            // Same "now" rule as the regular cell: only other durations get " ago".
            view.findViewById<TextView>(R.id.spotmessagecell_transaction_time).text = if (durationText == "now") durationText else durationText + " ago"


            view.findViewById<TextView>(R.id.spotmessagecell_transaction_message).text = spotMessage.message

        }


    }

}
