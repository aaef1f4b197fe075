/*
 * Shows marketplace listings in a scrolling list, one row per item, with its picture, title, sold
 * label, listing age, description and price. On each bind the holder records the item it now
 * shows, cancels any pending Picasso load on its image and starts a new one. The asynchronous
 * download-URL reply is ignored unless the holder still holds that same item object. A tap passes
 * the item at the row's current position to the optional onItemClick callback.
 */
package com.obneren.WeNanoLight.ViewComponents

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.ktx.storage
import com.squareup.picasso.Picasso
import com.obneren.WeNanoLight.Helpers.CommonHelper
import com.obneren.WeNanoLight.Helpers.inflate
import com.obneren.WeNanoLight.Models.MarketItem
import com.obneren.WeNanoLight.R
import com.obneren.WeNanoLight.WeNanoApp

class MarketItemList(private val marketItems: ArrayList<MarketItem>) : RecyclerView.Adapter<MarketItemList.MarketItemHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MarketItemHolder {

        val inflatedView = parent.inflate(R.layout.marketitem_cell, false)
        return MarketItemHolder(inflatedView)
    }

    var onItemClick: ((MarketItem) -> Unit)? = null
    /**
     * The property's own setter would get the same JVM name and signature, so this function is
     * given a different JVM name to avoid the clash.
     */
    @JvmName("setOnItemClickFn") fun setOnItemClick(click: (MarketItem) -> Unit) { onItemClick = click }


    override fun onBindViewHolder(holder: MarketItemHolder, position: Int) {
        val photoactivity = marketItems[position]

        holder.bindActivity(photoactivity)
        Log.d("ITEMSPOTMESSAGE", photoactivity.toString())
    }

    override fun getItemCount(): Int {
        Log.d("Nr of activities", marketItems.size.toString())
            return marketItems.size
    }

    var selectedItem: View? = null

    inner class MarketItemHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        private var view: View = v
        private var marketItem: MarketItem? = null
        private val storage: FirebaseStorage = Firebase.storage
        private val storageRef = storage.reference

        init {
            v.setOnClickListener(this)

        }

        override fun onClick(v: View) {
            // An adapter position can be NO_POSITION while the row is being removed or the data is
            // changing, and indexing the list with it would throw.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            Log.d("marketItemInside", marketItems[adapterPosition].title)
            onItemClick?.invoke(marketItems[adapterPosition])
        }

        fun bindActivity(marketItem: MarketItem) {

            this.marketItem = marketItem
            val imageView = view.findViewById<ImageView>(R.id.marketitem_image)
            imageView.clipToOutline = true

            val context = WeNanoApp.instance.applicationContext
            // Stops an earlier load meant for this recycled view from landing on top of the new
            // item's picture.
            Picasso.get().cancelRequest(imageView)

                // An empty path means the listing has no picture, so the bundled placeholder is
                // shown.
                if(marketItem.imagePath == "") {
                    view.findViewById<ImageView>(R.id.marketitem_image).setImageResource(R.drawable.marketplace_spot)
                }
                else
                {
                    val pathReference = storageRef.child(marketItem.imagePath)

                    pathReference.downloadUrl.addOnSuccessListener {
                        // This is an identity comparison. If the holder was rebound in the
                        // meantime, the URL belongs to another item and is dropped.
                        if (this@MarketItemHolder.marketItem !== marketItem) return@addOnSuccessListener
                        Picasso.get().load(it).into(view.findViewById<ImageView>(R.id.marketitem_image))
                    }
                }


            val textView = view.findViewById<TextView>(R.id.marketitem_title)
            textView.text = marketItem.title

            val textView2 = view.findViewById<TextView>(R.id.marketitem_sold)
            // GONE rather than INVISIBLE, so rows for unsold items leave no space for the label.
            textView2.visibility = if(marketItem.sold){View.VISIBLE} else{View.GONE}

            // Listing age in seconds: with a current time of 1000 and a timeOfListing of 940, the
            // duration is 60, and CommonHelper turns that into text.
            val unixTime = System.currentTimeMillis() / 1000
            val duration = unixTime - marketItem.timeOfListing
            val pastTimeFromNowPrepod = CommonHelper().convertFromDuration(duration).toString()

            // The text is shown as is when it is exactly "now"; any other text gets " ago"
            // appended.
            if(pastTimeFromNowPrepod == "now") view.findViewById<TextView>(R.id.marketitem_listtime).text = pastTimeFromNowPrepod else view.findViewById<TextView>(R.id.marketitem_listtime).text = pastTimeFromNowPrepod + " ago"
            val textView4 = view.findViewById<TextView>(R.id.marketitem_description)
            textView4.text = marketItem.description

            val textView3 = view.findViewById<TextView>(R.id.marketitem_price)
            textView3.text = "Price: " + marketItem.price + " Nano"

        }
    }


}
