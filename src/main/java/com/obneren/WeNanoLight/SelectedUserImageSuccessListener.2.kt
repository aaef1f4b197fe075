package com.obneren.WeNanoLight

import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.google.android.gms.tasks.OnSuccessListener
import com.squareup.picasso.Picasso

/**
 * Loads the resolved image Uri into the user image view of the selected-user popup.
 */
class SelectedUserImageSuccessListener<TResult>(private val view: View) : OnSuccessListener<Uri> {
    override fun onSuccess(uri: Uri) {
        Picasso.get()
            .load(uri)
            .into(view.findViewById<ImageView>(R.id.popup_selecteduser_userimage))
    }
}
