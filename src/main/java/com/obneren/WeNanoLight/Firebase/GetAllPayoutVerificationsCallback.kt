/*
 * Counts every lookup finished for GetAllPayoutVerificationsListener and adds the Person to
 * verifiedUsers only when found and marked verified in its document. The list is reported when the
 * count equals the document count.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Person

class GetAllPayoutVerificationsCallback(val listener: GetAllPayoutVerificationsListener, val isVerified: Boolean, val documents: QuerySnapshot):
    ((Person?) -> Unit) {
    override fun invoke(person: Person?) {
        listener.i.element++

        if(person != null && isVerified) listener.verifiedUsers.add(person!!)
        if(listener.i.element == documents.documents.size){
            listener.completion(listener.verifiedUsers)
        }
    }
}
