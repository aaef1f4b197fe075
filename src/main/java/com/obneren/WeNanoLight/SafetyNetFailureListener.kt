/*
 * Turns a SafetyNet task failure into the shared completion callback, passing a null token and the
 * exception's text as the error.
 */
package com.obneren.WeNanoLight

import com.google.android.gms.tasks.OnFailureListener

internal class SafetyNetFailureListener(private val completion: (token: String?, error: String) -> Unit) : OnFailureListener {
    override fun onFailure(it: Exception) {
        completion(null, it.toString())
    }
}
