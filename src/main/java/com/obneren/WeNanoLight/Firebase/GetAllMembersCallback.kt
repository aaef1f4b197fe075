/*
 * Receives each Person fetched for GetAllMembersListener and adds it to members unless its account
 * equals the current user's accountID. It reports members once the shared counter equals the
 * document count.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Person

class GetAllMembersCallback(val listener: GetAllMembersListener, val documents: QuerySnapshot): ((Person?) -> Unit) {
    override fun invoke(person: Person?) {
        listener.i.element++

        if(person != null){
            // Leaving out the current user means four documents, one of them the user's own
            // account, report three members.
            if(person!!.account != listener.user.accountID){
                listener.members.add(person!!)
            }

        }
        if(listener.i.element == documents.documents.size){
            listener.completion(listener.members)
        }
    }
}
