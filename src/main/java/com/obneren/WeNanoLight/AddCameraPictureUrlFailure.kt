/*
 * Failure listener for the camera picture URL lookup; it accepts the exception and does nothing
 * with it.
 */
package com.obneren.WeNanoLight

import com.google.android.gms.tasks.OnFailureListener

internal object AddCameraPictureUrlFailure : OnFailureListener {
    override fun onFailure(error: java.lang.Exception) {}
}
