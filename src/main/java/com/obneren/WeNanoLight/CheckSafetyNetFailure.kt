/*
 * Failure listener for the SafetyNet attestation request; it ignores the exception, so the stored
 * token is left unchanged.
 */
package com.obneren.WeNanoLight

import com.google.android.gms.tasks.OnFailureListener

internal object CheckSafetyNetFailure : OnFailureListener {
    override fun onFailure(exception: java.lang.Exception) {}
}
