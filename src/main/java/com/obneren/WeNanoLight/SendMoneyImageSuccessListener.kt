/*
 * Success callback for a Uri task: when the Uri arrives, Picasso loads that image into the
 * send-money popup's image view.
 */
package com.obneren.WeNanoLight

import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.google.android.gms.tasks.OnSuccessListener
import com.squareup.picasso.Picasso

class SendMoneyImageSuccessListener(private val view: View) : OnSuccessListener<Uri> {
    override fun onSuccess(uri: Uri) {
        val picasso = Picasso.get().load(uri)
        picasso.into(view.findViewById<ImageView>(R.id.popup_sendmoney_image))
    }

}
