/*
 * Upload failure listener that drops each reported exception without logging or rethrowing it.
 */
package com.obneren.WeNanoLight

import com.google.android.gms.tasks.OnFailureListener

internal object UploadFailureListener : OnFailureListener {
    override fun onFailure(exception: Exception) {
        // Failures are ignored
    }
}
