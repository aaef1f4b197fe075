/*
 * Adds each looked-up subscriber to the listener's shared list and fires the completion once the
 * shared counter equals the number of subscription documents.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Person

class SubscriberCallback(private val listener: SubscribersSuccessListener, private val documents: QuerySnapshot) : (Person?)->Unit{
    override fun invoke(person: Person?) {
        // The counter rises even for null replies, so a failed lookup still counts toward
        // completion.
        listener.i.element += 1
        // The user's own account is not listed among the subscribers
        if (person != null && person.account != listener.user.accountID) {
            listener.subscribers.element.add(person)
        }
        if (listener.i.element == documents.documents.size) {
            listener.completion(listener.subscribers.element)
        }
    }
}
