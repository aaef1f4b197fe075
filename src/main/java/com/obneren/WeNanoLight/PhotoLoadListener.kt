/*
 * When a download URI arrives, Picasso loads that image into the send-money popup's image view
 * found inside view.
 */
package com.obneren.WeNanoLight

import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.google.android.gms.tasks.OnSuccessListener
import com.squareup.picasso.Picasso

class PhotoLoadListener<TResult>(private var view : View) : OnSuccessListener<Uri> {
    override fun onSuccess(uri: Uri?) {
        val resizetask = Picasso.get().load(uri)
        resizetask.into(view.findViewById<ImageView>(R.id.popup_sendmoney_image))
    }
}
