/*
 * Continues a mutual-contact check. If the contact exists, it looks up the user's accountID in the
 * contact's contacts subcollection, and the result reaches completion through
 * ContactMutualListener.
 */
package com.obneren.WeNanoLight.Firebase

import com.obneren.WeNanoLight.Models.User

internal class ContactMutualLambda(private val helper: FirebaseHelper, private val contactAccount: String, private val user: User, val completion: (Boolean) -> Unit): (Boolean) -> Unit {

    override fun invoke(p1: Boolean) {
        // the contact exists: check whether the user is also in the contact's list
        if (p1) {

            val contactRef =  helper.db.collection("people").document(contactAccount).collection("contacts").document(user.accountID)
            contactRef.get().addOnSuccessListener(ContactMutualListener(this)).addOnFailureListener { completion(false) }

        } else {

            // Here p1 is false, so completion gets false.
            completion(p1)
        }
    }
}
