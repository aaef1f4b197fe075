/*
 * Shows a scrolling list of donors, each row with a name, a picture and the amount given. On bind
 * the adapter stamps the holder with the donor's account ID and then calls bindActivity.
 * bindActivity looks up the donor's person record asynchronously and fills in the name and picture
 * only if that stamp still matches, so late replies for a recycled row are dropped. The amount is
 * written straight away, without waiting for the lookup. A tap passes the donor at the row's
 * current position to the optional onItemClick.
 */
package com.obneren.WeNanoLight.ViewComponents

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.ktx.storage
import com.squareup.picasso.Picasso
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.inflate
import com.obneren.WeNanoLight.Models.Donor
import com.obneren.WeNanoLight.R
import com.obneren.WeNanoLight.WeNanoApp
import java.util.Locale
import kotlin.math.round

class DonorList(private val donors: ArrayList<Donor>) : RecyclerView.Adapter<DonorList.DonorHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DonorHolder {

        val inflatedView = parent.inflate(R.layout.donor_cell, false)
        return DonorHolder(inflatedView)
    }

    /**
     * Set by the owning screen to react to taps; while it is null, taps do nothing.
     */
    var onItemClick: ((Donor) -> Unit)? = null


    override fun onBindViewHolder(holder: DonorHolder, position: Int) {
        val photoactivity = donors[position]
        // This must be set before bindActivity, because the asynchronous callbacks compare against
        // it to tell whether the row still shows the same donor.
        holder.tag = photoactivity.accountID

        holder.bindActivity(photoactivity)
    }

    override fun getItemCount() = donors.size

    var selectedItem: View? = null

    inner class DonorHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        private var view: View = v
        private var donor: Donor? = null
        private val storage: FirebaseStorage = Firebase.storage
        private val storageRef = storage.reference
        var tag = ""

        init {
            v.setOnClickListener(this)

        }

        override fun onClick(v: View) {

            onItemClick?.invoke(donors[adapterPosition])
        }

        fun bindActivity(donor: Donor) {

            this.donor = donor

            val context = WeNanoApp.instance.applicationContext
            val firebaseHelper = FirebaseHelper()

            // The reply can arrive after this holder has been rebound to another donor, which is
            // why the tag is checked on entry.
            firebaseHelper.getPersonFromDB(donor.accountID){person ->
                if (tag != donor.accountID) return@getPersonFromDB
                if (person != null) {

                    val textView = view.findViewById<TextView>(R.id.donorcell_username)
                    textView.text = donor.nickname

                    val storageRef = Firebase.storage.reference
                    val context = WeNanoApp.instance.applicationContext

                    // The bundled avatar is used when the person chose it or has no small image;
                    // otherwise the picture comes from Firebase Storage.
                    if(person.useAvatar || person.imageSmall == "")
                    {
                        val imageView = view.findViewById<ImageView>(R.id.donorcell_image)
                        val avatarKey =person.avatarKey
                        var resID = R.drawable.alien
                        if(avatarKey.lowercase(Locale.getDefault()) != "")
                        {
                            // Looks up a drawable by its lowercased name at runtime; an empty key
                            // keeps the alien default.
                            resID = context.resources.getIdentifier(avatarKey.lowercase(Locale.getDefault()), "drawable", context.packageName)
                        }
                        imageView.setImageResource(resID)

                    }
                    else
                    {
                        // The download URL for the imageBig path is fetched first, and Picasso
                        // then loads the image from that URL.
                        val pathReference = storageRef.child(person.imageBig)

                        pathReference.downloadUrl.addOnSuccessListener {
                            // Only load if the holder still shows this donor
                            if(tag == donor.accountID) {
                                Picasso.get().load(it).into(view.findViewById<ImageView>(R.id.donorcell_image))
                            }
                        }
                    }
                }
                else
                {

                    val textView = view.findViewById<TextView>(R.id.donorcell_username)
                    // With no person record, the raw account ID is shown in place of a nickname.
                    textView.text = donor.accountID


                }



            }

            // Because this runs outside the lookup callback, the amount appears even when no
            // person record exists. For example, 12.3456 is shown as 12.35 Nano.
            this.view.findViewById<TextView>(R.id.donorcell_amount).text = donor.amountDonated.round(2).toString() + " Nano"
        }
    }

    /**
     * Scales the value, rounds it to a whole number and scales back. For 2 decimals and 1.23456,
     * the multiplier is 100, 123.456 rounds to 123.0, and the result is 1.23. kotlin.math.round
     * sends exact halves to the even neighbour.
     */
    private fun Double.round(decimals: Int): Double {
        var multiplier = 1.0
        repeat(decimals) {multiplier *= 10 }
        return round(this * multiplier) / multiplier
    }


}
