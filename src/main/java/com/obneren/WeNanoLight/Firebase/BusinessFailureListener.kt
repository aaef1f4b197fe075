/*
 * Maps any failure of a business fetch to a null result and drops the exception.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnFailureListener
import com.obneren.WeNanoLight.Business

class BusinessFailureListener(val completion: (Business?)->Unit): OnFailureListener {
    override fun onFailure(p0: Exception) {
        completion(null)
    }
}
