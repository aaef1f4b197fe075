/*
 * Callback taking a verification request that shows the handle-request button in the given view.
 * The button is shown only when the request exists and includes content. Otherwise it is made
 * invisible, keeping its layout space.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.Button
import com.obneren.WeNanoLight.Models.VerificationRequest

class SelectedUserButtonVisibility(private val view:View) :((VerificationRequest?) -> Unit){
    override fun invoke(request:VerificationRequest?) {
        if (request != null && request.includesContent) {
            val requestButton = view.findViewById<Button>(R.id.popup_selecteduser_handlerequest_btn)
            requestButton.setVisibility(View.VISIBLE)
        } else {
            val requestButton = view.findViewById<Button>(R.id.popup_selecteduser_handlerequest_btn)
            requestButton.setVisibility(View.INVISIBLE)
        }
    }
}
