/*
 * Decides whether a business spot may pay out now, given a query of its earlier payouts. It writes
 * the outcome into the shared payoutOk and response refs, then passes it to completion with a
 * seconds value. No earlier payout, or a null snapshot, allows a first payout. Otherwise the wait
 * set by daysBetweenPayout is compared with the time since the first document's payoutTime.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.BusinessSpot
import kotlin.jvm.internal.Ref

private class BusinessPayoutStatusListener(val payoutOk: Ref.BooleanRef, val response: Ref.ObjectRef<Any?>, val completion: (Boolean, String, Double) -> Unit, val businessSpot: BusinessSpot, val numberOfSecondsInDay: Double, val currentTime: Long) : OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(snapshot: QuerySnapshot?) {

        if (snapshot !=null) {
            if (snapshot.isEmpty) {
                payoutOk.element = true
                response.element = "FirstPayout"
                completion(payoutOk.element, response.element as String, 0.0)
            } else {
                // Zero days between payouts allows only one payout, and -1.0 marks that no wait
                // time applies.
                if (businessSpot.daysBetweenPayout == 0) {

                    payoutOk.element = false
                    response.element = "OneTimeOnly"
                    completion(payoutOk.element, response.element as String, -1.0)
                } else {
                    val waitBeforeNextPayout = numberOfSecondsInDay * businessSpot.daysBetweenPayout
                    // A missing or non-Long payoutTime falls back to 0, which makes timeDiff the
                    // whole currentTime.
                    val lastPayoutTime = snapshot.documents[0].get("payoutTime") as? Long ?: 0L
                    val timeDiff = (currentTime - lastPayoutTime).toDouble()

                    // With 86400 seconds a day and 2 days, the wait is 172800; a timeDiff of
                    // 100000 yields WaitForPayout with 72800 seconds left.
                    if (timeDiff > waitBeforeNextPayout) {
                        payoutOk.element = true
                        response.element = "AnotherPayout"
                        completion(payoutOk.element, response.element as String, 0.0)
                    } else {
                        payoutOk.element = false
                        response.element = "WaitForPayout"
                        val nextPayoutTime = waitBeforeNextPayout - timeDiff // seconds left until the next payout
                        completion(payoutOk.element, response.element as String, nextPayoutTime) // remaining wait time in #3
                    }
                }
            }
        } else {


            payoutOk.element = true
            response.element = "FirstPayout"
            completion(payoutOk.element, response.element as String, 0.0)
        }
    }
}
