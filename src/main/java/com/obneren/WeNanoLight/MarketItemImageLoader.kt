/*
 * Success listener for a download-URL task that loads the image with Picasso into the
 * viewitem_image ImageView of the given view. Picasso does the loading asynchronously.
 */
package com.obneren.WeNanoLight

import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.google.android.gms.tasks.OnSuccessListener
import com.squareup.picasso.Picasso

class MarketItemImageLoader<TResult: Any> (private val view: View): OnSuccessListener<Uri> {
    override fun onSuccess(downloadUrl: Uri?) {

        val image =
            Picasso.get().load(downloadUrl)
        image.into(view.findViewById<ImageView>(R.id.viewitem_image))

    }
}
