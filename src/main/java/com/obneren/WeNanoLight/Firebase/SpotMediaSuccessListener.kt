/*
 * Resolves a spot media document through the helper, or reports null when no document came back.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.obneren.WeNanoLight.SpotMedia

class SpotMediaSuccessListener(var helper: FirebaseHelper, var completion: (SpotMedia?) -> Unit): OnSuccessListener<DocumentSnapshot> {
    override fun onSuccess(result: DocumentSnapshot?) {
        // Only an existing document is handed to the helper; a null or missing one gives null
        // straight away.
        if (result != null && result.exists()) {
            helper.getMediaDoc(result, SpotMediaLambda(this))
        } else {
            completion(null)
        }
    }
}
