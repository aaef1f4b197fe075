package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnFailureListener

/**
 * The exception is ignored, so callers cannot tell a failed lookup from a taken name.
 */
internal class UsernameTakenFailureListener(val completion: (Boolean) -> Unit) : OnFailureListener {

    override fun onFailure(exception: Exception) {
        // A failed lookup is reported as taken
        this.completion.invoke(true)
    }
}
