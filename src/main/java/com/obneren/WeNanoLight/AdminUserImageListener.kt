/*
 * Loads the image at a received Uri into the popup's ImageView with Picasso, serving as the
 * success callback of a Task that yields a Uri.
 */
package com.obneren.WeNanoLight

import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.google.android.gms.tasks.OnSuccessListener
import com.squareup.picasso.Picasso

internal class AdminUserImageListener(private val popupView: View) : OnSuccessListener<Uri> {
    override fun onSuccess(uri: Uri) {
        // Got the download URL, now load it with Picasso:
        Picasso.get().load(uri).into(popupView.findViewById<ImageView>(R.id.popup_adminspotuser_image))
    }
}
