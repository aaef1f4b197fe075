/*
 * Loads the image Uri from a successful Play Services task into the popup's admin spot user image
 * with Picasso.
 */
package com.obneren.WeNanoLight

import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.google.android.gms.tasks.OnSuccessListener
import com.squareup.picasso.Picasso

//für openAdminPopup Methode, Kindklasse der OnsuccessListener
class AdminPopupImageSuccessListener(private val view: View): OnSuccessListener<Uri> {
    override fun onSuccess(p0: Uri?) {
        Picasso.get().load(p0).into(view.findViewById<ImageView>(R.id.popup_adminspotuser_image))
    }
}
