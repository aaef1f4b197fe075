/*
 * After a download URL resolves, loads that image with Picasso into the send-money popup's image
 * view; only success is handled.
 */
package com.obneren.WeNanoLight

import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.google.android.gms.tasks.OnSuccessListener
import com.squareup.picasso.Picasso

class SendMoneyImageRefreshListener<TResult>(private val view: View) : OnSuccessListener<Uri> {
    override fun onSuccess(uri: Uri) {
        Picasso.get()
            .load(uri)
            .into(view.findViewById<ImageView>(R.id.popup_sendmoney_image))
    }
}
