/*
 * Collects each fetched verification-request Person into the listener's list and calls the
 * completion when the reply counter reaches the document count.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Person

class VerificationRequestCallback(val listener: VerificationRequestsSuccessListener, val documents: QuerySnapshot):
    (Person?)->Unit{
    override fun invoke(person: Person?) {
        // Null replies still advance the counter.
        listener.i.element += 1
        if (person != null) {
            listener.requests.element.add(person)
        }
        if (listener.i.element == documents.documents.size) {
            listener.completion(listener.requests.element)
        }
    }
}
