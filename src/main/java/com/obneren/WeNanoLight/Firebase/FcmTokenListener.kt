/*
 * Forwards the token string from a successful instance ID request to the completion unchanged.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.InstanceIdResult

internal class FcmTokenListener(private val completion: (String) -> Unit) : OnSuccessListener<InstanceIdResult> {
    override fun onSuccess(instanceIdResult: InstanceIdResult) {
        val fcmToken = instanceIdResult.token
        completion(fcmToken)
    }
}
