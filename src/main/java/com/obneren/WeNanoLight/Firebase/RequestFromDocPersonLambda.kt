/*
 * Second step of building a request: given the recipient, it combines both people with the stored
 * fields and reports the finished request.
 */
package com.obneren.WeNanoLight.Firebase

import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.Request

class RequestFromDocPersonLambda(val outer: RequestFromDocLambda, val fromPerson: Person): (Person?) -> Unit {
    override fun invoke(toPerson: Person?) {
        // A missing recipient ends the chain with null, just as a missing sender does in the first
        // step.
        if (toPerson == null) {
            outer.completion(null)
            return
        }
        var request = Request(outer.ID, outer.requester, fromPerson, toPerson, outer.description, outer.detail, outer.reply, outer.amount, outer.read, outer.payed, outer.rejected, outer.cancelled, outer.timeSent, outer.timeResponse)
        outer.completion(request)
    }
}
