/*
 * Reports true to completion when the fetched moderator document exists. It reports false when the
 * document is null or absent.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot

class ModeratorCheckListener(val completion: (Boolean) -> Unit): OnSuccessListener<DocumentSnapshot> {

    override fun onSuccess(moderatorRef: DocumentSnapshot?) {
        if (moderatorRef != null && moderatorRef.exists()) {
            // This user IS a moderator
            completion(true)
        } else {
            completion(false)
        }
    }

}
