/*
 * Success listener for SafetyNet attestation that saves the response's JWS result string as
 * WeNanoApp.sPrefs.safetyNetToken for later use.
 */
package com.obneren.WeNanoLight

import com.google.android.gms.safetynet.SafetyNetApi
import com.google.android.gms.tasks.OnSuccessListener

internal object CheckSafetyNetSuccess : OnSuccessListener<SafetyNetApi.AttestationResponse> {
    override fun onSuccess(response: SafetyNetApi.AttestationResponse) {
        WeNanoApp.sPrefs.safetyNetToken = response.jwsResult
    }
}
