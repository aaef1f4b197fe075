/*
 * Shows up to limitItems people as rows with a picture, nickname and status, and highlights one
 * tapped row as selected. The adapter-wide selectedItem holds the view of the highlighted row.
 * onClick moves the highlight to the tapped view, and bindActivity drops or resets it when a
 * recycled view is given to a different person. Pictures are either a bundled avatar or a Firebase
 * Storage image loaded by Picasso, and late replies are dropped by comparing against the holder's
 * current person.
 */
package com.obneren.WeNanoLight.ViewComponents

import android.graphics.Color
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
import com.obneren.WeNanoLight.Helpers.inflate
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.R
import com.obneren.WeNanoLight.WeNanoApp
import java.util.Locale

class PeopleList(private val people: ArrayList<Person>) : RecyclerView.Adapter<PeopleList.PersonHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonHolder {

        val inflatedView = parent.inflate(R.layout.activity_user_cell, false)
        return PersonHolder(inflatedView)
    }

    var onItemClick: ((Person) -> Unit)? = null
    @JvmName("setOnItemClickFn") fun setOnItemClick(click: (Person) -> Unit) { onItemClick = click }

    /**
     * Caps the number of rows shown: getItemCount returns whichever is smaller, this value or the
     * list size.
     */
    var limitItems = 50

    override fun onBindViewHolder(holder: PersonHolder, position: Int) {
        val photoactivity = people[position]

        holder.bindActivity(photoactivity)
        Log.d("ITEMACTIVITY", photoactivity.toString())
    }

    override fun getItemCount(): Int {
        Log.d("NROFPEOPLE", people.size.toString())
        var returnValue = 0
            // For example, 80 people give 50 rows, while 30 people give all 30.
            if(people.size <= limitItems) returnValue = people.size else returnValue = limitItems
        return returnValue
    }

    var selectedItem: View? = null

    inner class PersonHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        private var view: View = v
        private var person: Person? = null
        private val storage: FirebaseStorage = Firebase.storage
        private val storageRef = storage.reference

        init {
            v.setOnClickListener(this)

        }

        override fun onClick(v: View) {
            if (adapterPosition == RecyclerView.NO_POSITION) return

            // Resets the previously selected row to the base colour before highlighting the tapped
            // one, so only one row stays highlighted.
            selectedItem?.setBackgroundColor(Color.parseColor("#EFF8F4"))
            v.setBackgroundColor(Color.parseColor("#3347BF95"))
            selectedItem = v


            Log.d("personfrominside", people[adapterPosition].nickName)
            onItemClick?.invoke(people[adapterPosition])
            Log.d("RecyclerView", "CLICK!")
        }

        fun bindActivity(person: Person) {
            // Clearing the image and cancelling the pending Picasso request keep the previous
            // person's picture from showing, or arriving late, in this recycled row.
            view.findViewById<ImageView>(R.id.personcell_image).setImageDrawable(null)
        val imageView = view.findViewById<ImageView>(R.id.personcell_image)
        Picasso.get().cancelRequest(imageView)
        imageView.clipToOutline = true

            // This runs before this.person is updated because it compares against the person the
            // view showed until now. If the selected view now shows someone else, the selection is
            // dropped and the next line resets the colour; rebinding the same person keeps the
            // highlight.
            if (selectedItem == view && this.person !== person) selectedItem = null
            if (selectedItem != view) view.setBackgroundColor(Color.parseColor("#EFF8F4"))

            this.person = person


                // The bundled avatar is used when chosen or when there is no small image, with
                // alien as the fallback drawable.
                if(person.useAvatar || person.imageSmall == "") {
                    val imageView = view.findViewById<ImageView>(R.id.personcell_image)
                    val avatarKey = person.avatarKey

                    var resID = R.drawable.alien
                    val context = WeNanoApp.instance.applicationContext
                    if(avatarKey.lowercase(Locale.getDefault()) != "") resID = context.resources.getIdentifier(avatarKey.lowercase(Locale.getDefault()), "drawable", context.packageName)
                    imageView.setImageResource(resID)
                }
                else
                {
                    val pathReference = storageRef.child(person.imageSmall)

                    pathReference.downloadUrl.addOnSuccessListener {
                        // A reply for a person this holder no longer shows is ignored.
                        if (this@PersonHolder.person !== person) return@addOnSuccessListener
                        Picasso.get().load(it).into(view.findViewById<ImageView>(R.id.personcell_image))
                    }
                }


            val textView = view.findViewById<TextView>(R.id.personcell_username)
            textView.text = person.nickName
            val textView2 = view.findViewById<TextView>(R.id.personcell_status)
            textView2.text = person.status

        }
    }


}
