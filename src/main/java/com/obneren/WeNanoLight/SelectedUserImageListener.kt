/*
 * Success listener for a Uri result that loads that image into the popup's user image view.
 * Picasso fetches the image asynchronously and sets it when ready.
 */
package com.obneren.WeNanoLight

import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.google.android.gms.tasks.OnSuccessListener
import com.squareup.picasso.Picasso

class SelectedUserImageListener(private val view:View) : OnSuccessListener<Uri> {
    override fun onSuccess(result: Uri?) {
        val userImageView = view.findViewById<ImageView>(R.id.popup_selecteduser_userimage)
        Picasso
            .get()
            .load(result)
            .into(userImageView)
    }
}
