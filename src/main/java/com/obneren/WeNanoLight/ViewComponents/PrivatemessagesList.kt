/*
 * Feeds a RecyclerView with SpotMessage items and picks one of two cell layouts per item (a
 * regular chat cell or a transaction cell) from the message's includesTransation flag.
 * onCreateViewHolder inflates the layout for the type that getItemViewType reports.
 * onBindViewHolder hands each holder its message plus the one before it, then stores the message
 * ID in the holder's tag. Holders fill avatars either from a named drawable resource or from a
 * Firebase Storage path loaded with Picasso, and the asynchronous loads check that tag before
 * drawing. Taps on either cell call the shared onItemClick callback with the message at the
 * clicked position.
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
 * The adapter keeps the caller's list reference itself, not a copy, and reads it by position on
 * every bind and click.
 */
class PrivatemessagesList(private val spotMessages: ArrayList<SpotMessage>) :  RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var selectedItem: View? = null
    /**
     * Set by the owner to react to taps; while it is null, a click only writes the log line.
     */
    var onItemClick: ((SpotMessage) -> Unit)? = null
    /**
     * View-type codes returned by getItemViewType and tested in onCreateViewHolder; they only need
     * to differ from each other.
     */
    val TYPE_REGULAR = 1
    val TYPE_TRANSACTION = 2
    var moderators = ArrayList<String>()

    /**
     * viewType comes from getItemViewType, and any value other than TYPE_TRANSACTION gets the
     * regular layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_TRANSACTION) {
            var itemView = parent.inflate(R.layout.spotmessage_transaction_cell, false)
            return TransactionHolder(itemView)
        } else {
            var itemView = parent.inflate(R.layout.spotmessage_regular_cell, false)
            return SpotMessageHolder(itemView)
        }
    }



    /**
     * Transaction messages get the two-avatar layout, and all other messages get the regular chat
     * layout.
     */
    override fun getItemViewType(position: Int): Int {
        return if (spotMessages[position].includesTransation) TYPE_TRANSACTION else TYPE_REGULAR
    }


    /**
     * Passes the previous message, or null for the first row, so the regular cell can decide
     * whether to group with it. Each cast follows getItemViewType, which matches the holder class
     * created for that type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var itemSpotMessage = spotMessages[position]
        var formerSpotMessage: SpotMessage? = null
        if (position > 0) {
            formerSpotMessage = spotMessages[position - 1]
        }
        if (getItemViewType(position) == TYPE_TRANSACTION) {
            (holder as TransactionHolder).bindActivity(itemSpotMessage, formerSpotMessage)
            // The download callbacks started in bindActivity compare against this tag when they
            // fire, so a holder rebound to another row drops the earlier row's image.
            holder.tag = spotMessages[position].ID
        } else {
            (holder as SpotMessageHolder).bindActivity(itemSpotMessage, formerSpotMessage)
            holder.tag = spotMessages[position].ID
        }
        Log.d("ITEMSPOTMESSAGE", itemSpotMessage.toString())

    }


    /**
     * Returns the size of the backing list, so the row count follows that list directly.
     */
    override fun getItemCount(): Int {
        Log.d("Nr of activities", spotMessages.size.toString())
        return spotMessages.size }

    inner class SpotMessageHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener  {
        private var spotMessage: SpotMessage? = null
        private var view: View = v
        private val storage = Firebase.storage
        private val storageRef = storage.reference
        /**
         * Set by onBindViewHolder to the bound message's ID and compared inside the download
         * callbacks.
         */
        var tag: String = ""


        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val position = adapterPosition
            // adapterPosition is NO_POSITION (-1) while the item is being removed or the layout is
            // pending, and returning here keeps -1 from being used as a list index.
            if (position == RecyclerView.NO_POSITION) return
            Log.d("activityfrominside", spotMessages[position].senderUserName )


            onItemClick?.invoke(spotMessages[position])
        }

        /**
         * Fills a regular cell, and uses formerSpotMessage to decide whether the avatar, name and
         * time are hidden so that consecutive messages fold into one group.
         */
        fun bindActivity(spotmessage: SpotMessage, formerSpotMessage: SpotMessage? ) {
            spotMessage = spotmessage
            // Clears the avatar first because holders are reused and a download may still be
            // pending; without this, the previous sender's picture would stay visible in the
            // meantime.
            view.findViewById<ImageView>(R.id.spotmessagecell_sender_image).setImageDrawable(null)

            // Clips the avatar drawing to the view's outline.
            view.findViewById<ImageView>(R.id.spotmessagecell_sender_image).apply {
                clipToOutline = true
            }

            var usericonImage = view.findViewById<ImageView>(R.id.spotmessagecell_usericon_image);
            usericonImage.visibility = View.GONE

            val mcontext = WeNanoApp.instance.applicationContext


            // imageType selects the avatar source: "drawable" looks up a bundled resource by name,
            // "image" treats imageName as a Firebase Storage path, and any other value falls back
            // to R.drawable.alien.
            if (spotMessage!!.imageType == "drawable") {
                // An empty name falls back to alien, while a non-empty name that is missing from
                // the package makes getIdentifier return 0.
                var drawableResourceId: Int = if (spotMessage!!.imageName != "") {
                    mcontext.getResources().getIdentifier(spotMessage!!.imageName.toString(), "drawable", mcontext.getPackageName())
                } else {
                    R.drawable.alien
                }
                view.findViewById<ImageView>(R.id.spotmessagecell_sender_image).setImageResource(drawableResourceId)
            } else if (spotMessage!!.imageType == "image") {
                // An "image" message must carry a non-null imageName here, or the !! throws.
                val pathReference = storageRef.child(spotMessage!!.imageName!!)
                // The download URL arrives asynchronously, after this method has returned, and
                // Picasso then fetches the image from it into the avatar.
                pathReference.downloadUrl.addOnSuccessListener {
                    // Only load if this holder still shows the same message
                    if (tag == spotmessage.ID) {
                        Picasso.get()
                            .load(it)
                            .into(view.findViewById<ImageView>(R.id.spotmessagecell_sender_image))
                    }
                }

            } else {
                view.findViewById<ImageView>(R.id.spotmessagecell_sender_image).setImageResource(R.drawable.alien)
            }

            // Every branch sets all three visibilities, because a recycled cell may still carry
            // GONE from the message it showed before.
            if (formerSpotMessage !== null) {
                // Grouping rule: same sender, sent less than 300 seconds after the previous
                // message, and the previous row is not a transaction. Example: previous message at
                // 1000 and this one at 1200 give 200 < 300, so the header is hidden; at 1300 the
                // gap is 300 and the header shows.
                if (spotMessage!!.sender == formerSpotMessage.sender && spotMessage!!.timeSent - formerSpotMessage.timeSent < 300 && !formerSpotMessage.includesTransation) {
                    view.findViewById<ImageView>(R.id.spotmessagecell_sender_image).visibility = View.GONE
                    view.findViewById<TextView>(R.id.spotmessagecell_from).visibility = View.GONE
                    view.findViewById<TextView>(R.id.spotmessagecell_time).visibility = View.GONE
                } else {
                    view.findViewById<ImageView>(R.id.spotmessagecell_sender_image).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.spotmessagecell_from).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.spotmessagecell_time).visibility = View.VISIBLE
                }
            } else {
                view.findViewById<ImageView>(R.id.spotmessagecell_sender_image).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.spotmessagecell_from).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.spotmessagecell_time).visibility = View.VISIBLE
            }


            // Current time in whole seconds, with timeSent treated as epoch seconds. For example,
            // now 5000 and timeSent 4880 give an age of 120.
            val nowDate = System.currentTimeMillis()/1000
            val datediff = nowDate - spotMessage!!.timeSent
            view.findViewById<TextView>(R.id.spotmessagecell_from).text = spotMessage!!.senderUserName
            val durationString = CommonHelper().convertFromDuration(datediff.toDouble()).toString()
            // The helper's text gets " ago" appended unless it is exactly "now".
            if (durationString=="now") {
                view.findViewById<TextView>(R.id.spotmessagecell_time).text = durationString
            } else {
                view.findViewById<TextView>(R.id.spotmessagecell_time).text = durationString + " ago"
            }
            view.findViewById<TextView>(R.id.spotmessagecell_message).text = spotMessage!!.message
        }
    }

    /**
     * Cell for a message that carries a Nano transfer, showing sender and receiver avatars, a
     * one-line description, the age and the attached message.
     */
    inner class TransactionHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener  {
        private var spotMessage: SpotMessage? = null
        private var view: View = v
        private val storage = Firebase.storage
        private val storageRef = storage.reference
        var tag: String = ""

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) return
            Log.d("activityfrominside", spotMessages[position].senderUserName )


            onItemClick?.invoke(spotMessages[position])
        }

        /**
         * Resolves two avatars independently with the same drawable, Storage or alien fallback
         * rule as the regular cell: the sender's from imageType and imageName, the receiver's from
         * receiveImageType and receiveImageName.
         */
        fun bindActivity(spotmessage: SpotMessage, formerSpotMessage: SpotMessage? ) {
            spotMessage = spotmessage

            // Both avatars are cleared before any pending download can finish, for the same
            // recycling reason as in the regular cell.
            view.findViewById<ImageView>(R.id.spotmessagecell_transaction_sender_image).setImageDrawable(null)
            view.findViewById<ImageView>(R.id.spotmessagecell_transaction_receiver_image).setImageDrawable(null)

            view.findViewById<ImageView>(R.id.spotmessagecell_transaction_sender_image).apply {
                clipToOutline = true
            }

            view.findViewById<ImageView>(R.id.spotmessagecell_transaction_receiver_image).apply {
                clipToOutline = true
            }

            val mcontext = WeNanoApp.instance.applicationContext

            if (spotMessage!!.imageType == "drawable") {
                var drawableResourceId: Int = if (spotMessage!!.imageName != "") {
                    mcontext.getResources().getIdentifier(spotMessage!!.imageName.toString(), "drawable", mcontext.getPackageName())
                } else {
                    R.drawable.alien
                }
                view.findViewById<ImageView>(R.id.spotmessagecell_transaction_sender_image).setImageResource(drawableResourceId)
            } else if (spotMessage!!.imageType == "image") {
                val pathReference = storageRef.child(spotMessage!!.imageName!!)
                pathReference.downloadUrl.addOnSuccessListener {
                    // Only load if this holder still shows the same message
                    if (tag == spotmessage.ID) {
                        Picasso.get()
                            .load(it)
                            .into(view.findViewById<ImageView>(R.id.spotmessagecell_transaction_sender_image))
                    }
                }

            } else {
                view.findViewById<ImageView>(R.id.spotmessagecell_transaction_sender_image).setImageResource(R.drawable.alien)
            }

            if (spotMessage!!.receiveImageType=="drawable") {
                var drawableResourceId: Int = if (spotMessage!!.receiveImageName != "") {
                    mcontext.getResources().getIdentifier(spotMessage!!.receiveImageName.toString(), "drawable", mcontext.getPackageName())
                } else {
                    R.drawable.alien
                }
                view.findViewById<ImageView>(R.id.spotmessagecell_transaction_receiver_image).setImageResource(drawableResourceId)
            } else if (spotMessage!!.receiveImageType == "image") {
                val pathReference = storageRef.child(spotMessage!!.receiveImageName!!)
                // Each download callback checks the tag on its own, so either avatar is skipped
                // when the cell has moved on to another message.
                pathReference.downloadUrl.addOnSuccessListener {
                    // Only load if this holder still shows the same message
                    if (tag == spotmessage.ID) {
                        Picasso.get()
                            .load(it)
                            .into(view.findViewById<ImageView>(R.id.spotmessagecell_transaction_receiver_image))
                    }
                }

            } else {
                view.findViewById<ImageView>(R.id.spotmessagecell_transaction_receiver_image).setImageResource(R.drawable.alien)
            }


            // Same age calculation and " ago" rule as the regular cell.
            val nowDate = System.currentTimeMillis()/1000
            val datediff = nowDate - spotMessage!!.timeSent
            // Builds text such as "A sent 0.5 Nano to B" from the two user names and the amount's
            // string form.
            view.findViewById<TextView>(R.id.spotmessagecell_transaction_description).text = spotMessage!!.senderUserName.toString() + " sent " + spotMessage!!.amount.toString() + " Nano to " + spotMessage!!.receiverUserName.toString()
            val durationString = CommonHelper().convertFromDuration(datediff.toDouble()).toString()
            if (durationString=="now") {
                view.findViewById<TextView>(R.id.spotmessagecell_transaction_time).text = durationString
            } else {
                view.findViewById<TextView>(R.id.spotmessagecell_transaction_time).text = durationString + " ago"
            }
            view.findViewById<TextView>(R.id.spotmessagecell_transaction_message).text = spotMessage!!.message
        }
    }

}
