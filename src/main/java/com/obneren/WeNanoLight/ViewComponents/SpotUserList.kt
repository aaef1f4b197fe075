/*
 * Shows people in a RecyclerView, capped at limitItems rows. Each row shows a nickname and either
 * a picture loaded from Firebase Storage through Picasso or a bundled avatar drawable.
 * bindActivity resets the image, records the bound person and starts the download. The download's
 * callback drops its result if the holder has since been bound to someone else. A tap records the
 * row view in selectedItem and passes the person at that position to onItemClick.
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
import com.obneren.WeNanoLight.Helpers.inflate
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.R
import com.obneren.WeNanoLight.WeNanoApp
import java.util.Locale

class SpotUserList(private val people: ArrayList<Person>) : RecyclerView.Adapter<SpotUserList.PersonHolder>() {

    var onItemClick: ((Person) -> Unit)? = null
    @JvmName("setOnItemClickFn") fun setOnItemClick(click: (Person) -> Unit) { onItemClick = click }
    var selectedItem: View? = null
    /**
     * getItemCount returns the smaller of the list size and this value, so with 80 people only the
     * first 50 rows exist and the rest are never bound.
     */
    var limitItems = 50
    inner class PersonHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private  var person: Person? = null
        var view: View = v
        private val storage = Firebase.storage

        // Create a storage reference from our app
        private val storageRef = storage.reference
        //set on click
        init {
            v.setOnClickListener(this)
        }
        override fun onClick(v: View) {
            // The view is recorded even when the position turns out invalid, since the guard comes
            // after this line.
            selectedItem = v
            if (adapterPosition == RecyclerView.NO_POSITION) return
            Log.d("personfrominside", people[adapterPosition].nickName)
            onItemClick?.invoke(people[adapterPosition])
            Log.d("RecyclerView", "CLICK!")
        }

        fun bindActivity(person: Person) {
            // Cancelling any Picasso load still aimed at this ImageView and clearing it keeps a
            // recycled row from showing the previous person's picture while the new one arrives.
            Picasso.get().cancelRequest(view.findViewById<ImageView>(R.id.cell_spotuser_image))
            view.findViewById<ImageView>(R.id.cell_spotuser_image).setImageDrawable(null)
            val imageView = view.findViewById<ImageView>(R.id.cell_spotuser_image)
            imageView.clipToOutline = true
            this.person = person

            if (!person.useAvatar && person.imageSmall != "") {
                var pathRef = storageRef.child(person.imageSmall)
                pathRef.downloadUrl.addOnSuccessListener { uri ->
                    // Got the download URL
                    if (this@PersonHolder.person !== person) return@addOnSuccessListener
                    Picasso.get().load(uri).into(view.findViewById<ImageView>(R.id.cell_spotuser_image))
                }
            } else {//if Avatar is used
                // An empty avatarKey falls back to the alien drawable; a key with no matching
                // drawable makes getIdentifier return 0.
                var key = person.avatarKey.lowercase(Locale.getDefault())
                var resourseid = 0
                val context1 = WeNanoApp.getInstance().applicationContext
                if(key != ""){
                    resourseid = context1.resources.getIdentifier(key, "drawable", context1.packageName)
                }else{
                    resourseid = R.drawable.alien
                }
                view.findViewById<ImageView>(R.id.cell_spotuser_image).setImageResource(resourseid)
            }

            val urlTextView = view.findViewById<TextView>(R.id.cell_spotuser_username)
            urlTextView.text = person.nickName
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonHolder {
        val inflatedView = parent.inflate(R.layout.cell_spotuser, false)
        return PersonHolder(inflatedView)
    }

    override fun onBindViewHolder(holder: PersonHolder, position: Int) {
        val itemPerson: Person = people[position]
        //Bind the values to the holder
        holder.bindActivity(itemPerson)
        Log.d("ITEMACTIVITY", itemPerson.toString())

    }

    override fun getItemCount(): Int {
        Log.d("NROFPEOPLE", people.size.toString())
        return if(people.size <= limitItems){ people.size } else { limitItems }
    }
}
