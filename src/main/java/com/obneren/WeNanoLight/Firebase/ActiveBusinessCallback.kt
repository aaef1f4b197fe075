/*
 * Collects each business returned by a promotion check into the listener's shared list and counts
 * each call against the expected total.
 */
package com.obneren.WeNanoLight.Firebase

import com.obneren.WeNanoLight.Business
import kotlin.jvm.internal.Ref

internal class ActiveBusinessCallback(private val listener: ActiveBusinessesListener, private val businessIterate: Ref.IntRef, private val businessCount: Int): (Business) -> Unit {

    override fun invoke(updatedBusiness: Business) {

        // add to list; report once every business is processed
        businessIterate.element  = businessIterate.element +1
        listener.allBusinesses.element.add(updatedBusiness)
        // With a businessCount of 3, completion fires only on the third call.
        if (businessIterate.element == businessCount) {

            listener.completion(listener.allBusinesses.element)
        }
    }
}
