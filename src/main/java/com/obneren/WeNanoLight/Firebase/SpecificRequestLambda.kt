/*
 * Forwards a resolved request, or null, unchanged to the waiting listener's callback.
 */
package com.obneren.WeNanoLight.Firebase

import com.obneren.WeNanoLight.Models.Request

class SpecificRequestLambda(var outer: SpecificRequestSuccessListener): (Request?) -> Unit{
    override fun invoke(request: Request?) {
        outer.completion(request)
    }
}
