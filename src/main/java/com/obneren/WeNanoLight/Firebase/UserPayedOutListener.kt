/*
 * Decides whether a spot may pay out again, from a query of earlier payouts, storing the result in
 * the shared payoutOk and response refs before calling completion with a seconds value. An empty
 * or null result means FirstPayout. Otherwise a daysBetweenPayout of zero means OneTimeOnly, and
 * any other value sets a wait that is compared with the time since the first document's
 * payoutTime.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Spot
import kotlin.jvm.internal.Ref

internal class UserPayedOutListener(val payoutOk: Ref.BooleanRef, val response: Ref.ObjectRef<Any?>, val completion: (Boolean, String, Double) -> Unit, val spot: Spot, val numberOfSecondsInDay: Double, val currentTime: Long): OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(snapshot: QuerySnapshot?) {
        snapshot?.let{ snapshot ->

            if (snapshot.isEmpty) {
                payoutOk.element = true
                response.element = "FirstPayout"
                completion(payoutOk.element, response.element as String, 0.0)

            } else {

                // The value is truncated to Int here, so a fractional value below 1 would also
                // count as one-time-only, while the wait below uses the untruncated value.
                if (spot.daysBetweenPayout.toInt() == 0) {
                    payoutOk.element = false
                    response.element = "OneTimeOnly"
                    completion(payoutOk.element, response.element as String, -1.0)
                } else {
                    val waitBeforeNextPayout = numberOfSecondsInDay * spot.daysBetweenPayout
                    // Without a Long payoutTime, the last payout counts as time 0.
                    val lastPayoutTime = snapshot.documents[0].get("payoutTime") as? Long ?: 0L
                    val timeDiff = (currentTime - lastPayoutTime).toDouble()
                    // Example: 3 days at 86400 seconds gives a wait of 259200. A timeDiff of
                    // 259201 yields AnotherPayout, but exactly 259200 yields WaitForPayout with
                    // 0.0 left.
                    if (timeDiff > waitBeforeNextPayout) {
                        payoutOk.element = true
                        response.element = "AnotherPayout"
                        completion(payoutOk.element, response.element as String, 0.0)

                    } else {
                        val nextPayoutTime = waitBeforeNextPayout - timeDiff // seconds left until the next payout
                        payoutOk.element = false
                        response.element = "WaitForPayout"
                        completion(payoutOk.element, response.element as String, nextPayoutTime) // remaining wait time in #3

                    }
                }
            }

        } ?: run {
            payoutOk.element = true
            response.element = "FirstPayout"
            completion(payoutOk.element, response.element as String, 0.0)
        }
    }
}
