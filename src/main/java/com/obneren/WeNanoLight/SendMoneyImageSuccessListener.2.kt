package com.obneren.WeNanoLight

import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.google.android.gms.tasks.OnSuccessListener
import com.squareup.picasso.Picasso

class SendMoneyImageSuccessListener<TResult>(private val view: View) : OnSuccessListener<Uri> {
    /**
     * Fills the image view of the send-money popup from the resolved Uri.
     */
    override fun onSuccess(uri: Uri) {
        Picasso.get()
            .load(uri)
            .into(view.findViewById<ImageView>(R.id.popup_sendmoney_image))
    }
}
