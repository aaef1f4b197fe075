/*
 * First step of building a request from stored fields: it receives the sender, then asks the
 * helper for the recipient. The stored field values travel in this object and are read back by the
 * next step.
 */
package com.obneren.WeNanoLight.Firebase

import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.Request

class RequestFromDocLambda(val helper: FirebaseHelper, val completion: (Request?) -> Unit, val to: String, val ID: String, val requester: Boolean, val description: String, val detail: String, val reply: String, val amount: Double, val read: Boolean, val payed: Boolean, val rejected: Boolean, val cancelled: Boolean, val timeSent: Double, val timeResponse: Double): (Person?) -> Unit {
    override fun invoke(fromPerson: Person?) {
        // Without a sender no request can be built, so the callback gets null and the recipient is
        // never looked up.
        if (fromPerson == null) {
            completion(null)
            return
        }
        // The next step keeps a reference to this object so it can reach the stored fields and the
        // callback.
        helper.getPersonFromDB(to, RequestFromDocPersonLambda(this, fromPerson))
    }
}
