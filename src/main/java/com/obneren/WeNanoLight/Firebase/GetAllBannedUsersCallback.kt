/*
 * Collects each Person returned by a lookup that GetAllBannedUsersListener started, skipping null
 * results, and reports bannedUsers once the shared counter reaches the document count.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Person

class GetAllBannedUsersCallback(val listener: GetAllBannedUsersListener, val documents: QuerySnapshot): ((Person?) -> Unit) {
    override fun invoke(person: Person?) {
        listener.i.element++

        if(person != null) listener.bannedUsers.add(person!!)
        // The counter rises for null results too, so a person who is not found never holds back
        // the report.
        if(listener.i.element == documents.documents.size){
            listener.completion(listener.bannedUsers)
        }
    }
}
