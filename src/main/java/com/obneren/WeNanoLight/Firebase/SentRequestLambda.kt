/*
 * Collects the outcome of each request lookup started for one query and reports the gathered list
 * once all lookups have answered. The counter and list are shared by all instances made for the
 * same query.
 */
package com.obneren.WeNanoLight.Firebase

import com.obneren.WeNanoLight.Models.Request
import kotlin.jvm.internal.Ref

class SentRequestLambda(var outer: SentRequestsSuccessListener, var requestIterate: Ref.IntRef, var allRequests: Ref.ObjectRef<ArrayList<Request>>, var allRequestCount: Int): (Request?) -> Unit {
    override fun invoke(request: Request?) {
        // The counter goes up even when the lookup yields null, so a failed request still counts
        // toward the total. With 3 documents and one null result, the callback fires after the
        // third answer with 2 requests.
        requestIterate.element += 1
        if (request != null) {
            allRequests.element.add(request)
        }
        // Report once every request document has been resolved
        if (requestIterate.element == allRequestCount) {
            outer.completion(allRequests.element)
        }
    }
}
