/*
 * Reports any failure of the task it is attached to as false to completion, and drops the
 * exception.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnFailureListener

internal class PayoutVerificationFailureListener(val completion: (Boolean) -> Unit)
    : OnFailureListener {
    override fun onFailure(exception: Exception) = this.completion(false)
}
