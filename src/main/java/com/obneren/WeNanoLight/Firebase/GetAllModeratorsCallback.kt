/*
 * Adds each non-null Person from a GetAllModeratorsListener lookup to moderators and reports the
 * list when the shared counter equals the document count; null results still count, so the report
 * fires after the last lookup.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Person

class GetAllModeratorsCallback(val listener: GetAllModeratorsListener, val documents: QuerySnapshot):
    ((Person?) -> Unit) {
    override fun invoke(person: Person?) {
        listener.i.element++
        if(person != null) listener.moderators.add(person!!)
        if(listener.i.element == documents.documents.size){
            listener.completion(listener.moderators)
        }
    }
}
