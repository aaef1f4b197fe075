package com.obneren.WeNanoLight.Firebase

import androidx.lifecycle.LiveData
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ListenerRegistration

/**
 * The latest snapshot of a document. It listens only while it has an active observer.
 */
class FirebaseDocumentReferenceLiveData(private val reference: DocumentReference) : LiveData<DocumentSnapshot?>() {
    private var registration: ListenerRegistration? = null

    override fun onActive() {
        registration = reference.addSnapshotListener { snapshot, _ -> value = snapshot }
    }

    override fun onInactive() {
        registration?.remove()
        registration = null
    }
}
