/*
 * Positive-button handler for the phone number dialog. It reads the typed number and starts SMS
 * verification with the stored device ID, then hands the dialog, number, spot and location to
 * PhoneNrVerifyCallback for the reply.
 */
package com.obneren.WeNanoLight

import android.content.DialogInterface

import com.google.android.libraries.maps.model.LatLng
import com.google.android.material.textfield.TextInputEditText
import com.obneren.WeNanoLight.Models.SpotAnnotation

class PhoneNrDialogClickListener(private val activity: SpothubActivity, private val textInputEditText: TextInputEditText,
                                 private val selectedSpot: SpotAnnotation, private val userLocation: LatLng) : DialogInterface.OnClickListener {

    override fun onClick(p0: DialogInterface?, p1: Int) {
        val phoneNr = textInputEditText.text.toString()

        activity.twillio.verify(phoneNr, WeNanoApp.sPrefs.deviceID,
            PhoneNrVerifyCallback(activity, p0!!, phoneNr, selectedSpot, userLocation)
        )
    }

}
