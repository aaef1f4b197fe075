/*
 * Lists reported spot messages in a RecyclerView, one row per SpotReport in the list passed to the
 * constructor. onBindViewHolder stamps the holder's tag with the report ID and then calls
 * bindActivity. bindActivity fills the text fields at once and starts an asynchronous sender
 * lookup; its image callbacks write to the row only if the tag still matches. Tapping a row takes
 * the report at its current adapter position and hands it to onItemClick, if one is set.
 */
package com.obneren.WeNanoLight.ViewComponents

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage
import com.squareup.picasso.Picasso
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.CommonHelper
import com.obneren.WeNanoLight.Helpers.inflate
import com.obneren.WeNanoLight.Models.SpotReport
import com.obneren.WeNanoLight.R
import com.obneren.WeNanoLight.WeNanoApp
import java.util.Locale

/**
 * The list is read by position on every bind and click, so changes to it need the matching adapter
 * notify calls.
 */
class SpotContentList(private val spotReports: ArrayList<SpotReport>) : RecyclerView.Adapter<SpotContentList.SpotContentHolder>() {

    var onItemClick: ((SpotReport) -> Unit)? = null
    /**
     * JvmName gives this method another JVM name because the setter generated for the onItemClick
     * property already has the signature setOnItemClick(Function1).
     */
    @JvmName("setOnItemClickFn") fun setOnItemClick(click: (SpotReport) -> Unit) { onItemClick = click }
    var selectedItem: View? = null
    inner class SpotContentHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private  var spotReport: SpotReport? = null
        var view: View = v
        private val storage = Firebase.storage

        // Create a storage reference from our app
        private val storageRef = storage.reference
        /**
         * Holds the reportID this holder was last bound to; the asynchronous image callbacks
         * compare against it to detect that the holder was recycled for another report.
         */
        var tag = ""
        //set on click
        init {
            v.setOnClickListener(this)
        }
        override fun onClick(v: View) {
            // The position is NO_POSITION while the row is being removed or before layout, and
            // indexing the list with it would throw.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            Log.d("spotchatfrominside", spotReports[adapterPosition].spotMessage.senderUserName)
            onItemClick?.invoke(spotReports[adapterPosition])
        }

        fun bindActivity(spotReport: SpotReport) {

                this.spotReport = spotReport
                val imageView =   view.findViewById<ImageView>(R.id.spotcontentcell_sender_image)
                imageView.clipToOutline = true

                //Pull sender person data
                WeNanoApp.getInstance().applicationContext
                val fireHelper = FirebaseHelper()
                // The lookup is asynchronous, so by the time it returns the holder may have been
                // rebound to another report, which is why each image write below checks tag.
                fireHelper.getPersonFromDB(spotReport.spotMessage.sender){ person ->
                    if (person != null) {
                        // Create a storage reference from our app
                        val storage = Firebase.storage
                        val storageRef = storage.reference
                        val context1 = WeNanoApp.getInstance().applicationContext

                        // The stored picture is used only when the person does not use an avatar
                        // and has a non-empty imageSmall; otherwise a bundled drawable is chosen.
                        if (!person.useAvatar && person.imageSmall != "") {

                            //Pull raw (big picture) profile picture for sender
                            var pathRef: StorageReference = storageRef.child(person.imageBig)
                            pathRef.downloadUrl.addOnSuccessListener { uri ->
                                // Got the download URL, only used if the holder still shows this report
                                if(tag == spotReport.reportID){
                                    Picasso.get().load(uri).into(this.view.findViewById<ImageView>(R.id.spotcontentcell_sender_image))
                                }
                            }
                        } else {

                            // Drawable resource names are lowercase, hence the lowercasing;
                            // getIdentifier returns 0 when no drawable has that name, and an empty
                            // key falls back to the alien drawable.
                            var key = person.avatarKey.lowercase(Locale.getDefault())
                            var resourseid = 0
                            if(key != ""){
                                resourseid = context1.resources.getIdentifier(key, "drawable", context1.packageName)
                            }else{
                                resourseid = R.drawable.alien
                            }
                            if(tag == spotReport.reportID){
                                this.view.findViewById<ImageView>(R.id.spotcontentcell_sender_image).setImageResource(resourseid)
                            }
                        }
                    }
                }

                //Set from name
                val urlTextView = view.findViewById<TextView>(R.id.spotcontentcell_from)
                urlTextView.text = spotReport.spotMessage.senderUserName

                //Set message
                val nickName = view.findViewById<TextView>(R.id.spotcontentcell_message)
                nickName.text =  spotReport.spotMessage.message

                //Set reported by
                val reportedby = view.findViewById<TextView>(R.id.spotcontentcell_reportedby_text)
                reportedby.text =  "Reported by: " + spotReport.reporter.nickName

                //Set report
                val report = view.findViewById<TextView>(R.id.spotcontentcell_report_text)
                report.text =  spotReport.reason

                //Set ago
                val timeago = System.currentTimeMillis()/1000 - spotReport.spotMessage.timeSent
                var convertedMsgtime = CommonHelper().convertFromDuration(timeago).toString()
                // Only the exact result "now" is shown without the " ago" suffix.
                if(convertedMsgtime == "now"){
                    view.findViewById<TextView>(R.id.spotcontentcell_time).text = convertedMsgtime
                }else{
                    view.findViewById<TextView>(R.id.spotcontentcell_time).text = convertedMsgtime + " ago"
                }

                // Comparing with true means any other value shows "Not Deleted".
                if(spotReport.spotMessage.deleted == true){
                    view.findViewById<TextView>(R.id.spotcontentcell_status_text).text = "Deleted"
                }else{
                    view.findViewById<TextView>(R.id.spotcontentcell_status_text).text = "Not Deleted"
                }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpotContentHolder {
        val inflatedView = parent.inflate(R.layout.spotcontent_cell, false)
        return SpotContentHolder(inflatedView)
    }

    override fun onBindViewHolder(holder: SpotContentHolder, position: Int) {
        val itemPerson: SpotReport = spotReports[position]
        // Must be set before bindActivity, since the callbacks started there read tag to decide
        // whether they still own this row.
        holder.tag = itemPerson.reportID

        //Bind the values to the holder
        holder.bindActivity(itemPerson)
        Log.d("ITEMSPOTMESSAGE", itemPerson.toString())

    }

    override fun getItemCount(): Int {
        Log.d("Nr of activities", spotReports.size.toString())
        return spotReports.size
    }
}
