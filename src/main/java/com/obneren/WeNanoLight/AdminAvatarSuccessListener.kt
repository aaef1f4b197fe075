/*
 * When a Play Services task succeeds with a Uri, Picasso loads that image into the admin spot-user
 * image view, which is looked up inside popupView on each call.
 */
package com.obneren.WeNanoLight

import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.google.android.gms.tasks.OnSuccessListener
import com.squareup.picasso.Picasso

class AdminAvatarSuccessListener(
    private val popupView: View
): OnSuccessListener<Uri> {

    override fun onSuccess(uri: Uri) {
        val imageCreator = Picasso.get().load(uri)
        imageCreator.into(
            popupView.findViewById<ImageView>(R.id.popup_adminspotuser_image)
        )
    }

}
