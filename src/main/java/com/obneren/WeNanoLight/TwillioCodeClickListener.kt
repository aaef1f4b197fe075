/*
 * Positive-button handler for the SMS code dialog. It sends the typed code for checking together
 * with the phone number, the stored device ID and the user location. TwillioCodeVerifyCallback
 * then handles the reply and dismisses this dialog.
 */
package com.obneren.WeNanoLight

import android.content.DialogInterface

import com.google.android.libraries.maps.model.LatLng
import com.google.android.material.textfield.TextInputEditText
import com.obneren.WeNanoLight.Models.SpotAnnotation

class TwillioCodeClickListener(private val activity: SpothubActivity, private val textInputEditText: TextInputEditText,
                               private val phoneNr: String, private val userLocation: LatLng, private val currentSpot: SpotAnnotation) :
    DialogInterface.OnClickListener {

    override fun onClick(p0: DialogInterface?, p1: Int) {
        val code = textInputEditText.text.toString()

        activity.twillio.verifyCode(phoneNr, code, WeNanoApp.sPrefs.deviceID, userLocation,
            TwillioCodeVerifyCallback(activity, p0!!, currentSpot)
        )
    }

}
