package com.obneren.WeNanoLight.ViewComponents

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
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.R
import com.obneren.WeNanoLight.WeNanoApp

import java.util.ArrayList

/**
 * Indexes the given list directly, so positions match the current list contents.
 */
class ActivityList(private val activities: ArrayList<Activity>) : RecyclerView.Adapter<ActivityList.ActivityHolder>() {
    //nullable click callback, set from outside the adapter
    var onItemClick : ((Activity) -> Unit)? = null
    @JvmName("setOnItemClickFn") fun setOnItemClick(click: (Activity) -> Unit) { onItemClick = click }
    var selectedItem : View? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityHolder {
        val inflatedView = parent.inflate(R.layout.activity_dashboard_cell, false)
        return ActivityHolder(inflatedView)
    }

    override fun onBindViewHolder(holder: ActivityHolder, position: Int) {
        val itemActivity = activities[position]
        // The tag must be set before binding, because every view update in bindActivity is guarded
        // by comparing tag with the activity ID.
        holder.tag = itemActivity.ID
        holder.bindActivity(itemActivity)
    }

    override fun getItemCount() = activities.size

    inner class ActivityHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        private var view: View = v
        private var activity: Activity? = null
        private val storage = Firebase.storage
        var tag :String = ""
        private val storageRef = storage.reference

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // adapterPosition is read at click time, so the callback gets the item now at that
            // position.
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) return
            onItemClick?.invoke(this@ActivityList.activities[position])
        }

        fun bindActivity(activity: Activity) {
            //assign image to imageview
            val imageView = view.findViewById<ImageView>(R.id.activitycell_image)
            // Clears the image left by a recycled holder so it does not show while the new one
            // loads.
            imageView.setImageDrawable(null)
            imageView.clipToOutline = true
            this.activity = activity
            val context = WeNanoApp.getInstance().applicationContext
            if(activity.imageType == "drawable") {
                // An empty ImageName falls back to the alien drawable. getIdentifier returns 0
                // when no drawable of that name exists.
                val id = if(activity.imageName != "") {
                    context.resources.getIdentifier(activity.imageName, "drawable", context.packageName)
                }
                else {
                    R.drawable.alien
                }
                if (tag == activity.ID) //this is needed to check for proper loading of items (if someone scrolls or removes in fast succession)
                    view.findViewById<ImageView>(R.id.activitycell_image).setImageResource(id)
            }
            else if (activity.imageType == "image") {
                val imageRef = storageRef.child(activity.imageName)
                // The URL arrives asynchronously. By then this holder may be bound to another
                // activity, hence the tag check inside.
                imageRef.downloadUrl.addOnSuccessListener { uri ->
                    if(tag == activity.ID) //this is needed to check for proper loading of items (if someone scrolls or removes in fast succession)
                        Picasso.get().load(uri).into(view.findViewById<ImageView>(R.id.activitycell_image))
                }
            }
            else {
                if (tag == activity.ID) //this is needed to check for proper loading of items (if someone scrolls or removes in fast succession)
                    view.findViewById<ImageView>(R.id.activitycell_image).setImageResource(R.drawable.alien)
            }
            if (tag == activity.ID) {//this is needed to check for proper loading of items (if someone scrolls or removes in fast succession)
                view.findViewById<TextView>(R.id.activity_title).text = activity.title
                view.findViewById<TextView>(R.id.activity_amount).text = activity.amount
                view.findViewById<TextView>(R.id.activity_message).text = activity.message
                // TimeSent is in seconds since the epoch. For example, a now of 1000 s and a
                // TimeSent of 940 give 60.
                val duration = System.currentTimeMillis() / 1000 - activity.timeSent
                view.findViewById<TextView>(R.id.activity_time).text = CommonHelper().convertFromDuration(duration).toString() + " ago"
            }
        }
    }
}
