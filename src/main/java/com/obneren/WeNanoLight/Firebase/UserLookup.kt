/*
 * Given a person, fetches the matching users document for accountID and continues in
 * UserFromDbSuccessListener. A null person ends the lookup at once with null person and null user.
 */
package com.obneren.WeNanoLight.Firebase

import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.User

class UserLookup(val helper: FirebaseHelper, private val accountID: String, val completion: (Person?, User?) -> Unit) : (Person?) -> Unit {

    override fun invoke(person: Person?) {
        if (person != null) {
            // The document ID is the accountID passed in, not a field of the person.
            val userRef = helper.db.collection("users").document(accountID)
            userRef.get().addOnSuccessListener(UserFromDbSuccessListener(this, person))
        } else {
            completion(null, null)
        }
    }

}
