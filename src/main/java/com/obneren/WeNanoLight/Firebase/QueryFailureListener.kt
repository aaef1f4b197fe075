/*
 * Logs a failed Firestore query's stack trace, its message and a fixed debug note under the
 * helper's TAG; nothing is reported to callers.
 */
package com.obneren.WeNanoLight.Firebase

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

internal class QueryFailureListener(private val helper: FirebaseHelper): OnFailureListener {
    override fun onFailure(e: Exception) {
        e.printStackTrace()
        Log.e(helper.TAG, "${e.message}")
        Log.d(helper.TAG, "Error querying firebase for nano spots")
    }
}
