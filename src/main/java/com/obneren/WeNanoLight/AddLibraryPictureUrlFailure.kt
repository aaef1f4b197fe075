/*
 * Failure listener for the library picture URL lookup; it accepts the exception and does nothing
 * with it.
 */
package com.obneren.WeNanoLight

import com.google.android.gms.tasks.OnFailureListener

internal object AddLibraryPictureUrlFailure : OnFailureListener {
    override fun onFailure(exception: java.lang.Exception) {}
}
