/*
 * Turns any failure of a spot read into a null spot for the callback; the exception itself is
 * dropped.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnFailureListener
import com.obneren.WeNanoLight.Models.Spot

class SpotFailureListener(private var completion: (Spot?) -> Unit): OnFailureListener {
    override fun onFailure(exception: java.lang.Exception) {
        completion(null)
    }
}
