package com.obneren.WeNanoLight.Firebase

import androidx.lifecycle.LiveData
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

/**
 * The latest snapshot of a query. It listens only while it has an active observer.
 */
class FirebaseQueryLiveData(private val query: Query) : LiveData<QuerySnapshot?>() {
    private var registration: ListenerRegistration? = null

    override fun onActive() {
        registration = query.addSnapshotListener { snapshot, _ -> value = snapshot }
    }

    override fun onInactive() {
        registration?.remove()
        registration = null
    }
}
