/*
 * Reports true to completion when the query returned any document, and false when the snapshot is
 * null or empty.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot

internal class UsernameTakenSuccessListener(val completion: (Boolean) -> Unit) : OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(snapshot: QuerySnapshot?) {
        if (snapshot != null && !snapshot.isEmpty) {
            this.completion.invoke(true)
        } else {
            this.completion.invoke(false)
        }
    }
}
