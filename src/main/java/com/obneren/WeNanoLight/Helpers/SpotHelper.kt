/*
 * Builds map annotations for spots and works out whether a spot can pay the user again. The list
 * builder picks an icon name for each spot from its payout distance, marketplace, balance, owner
 * and charity fields, and dims spots the user is too far from. It keeps only the spots that the
 * display preferences in WeNanoApp.sPrefs allow, then hands the list over from the last loop
 * iteration. The one-spot variants wrap it, or fetch the user's payouts from FirebaseHelper and
 * pass them to checkAllSpotsForRecentPayout. A logged-in user from UserManager is needed, or no
 * result is delivered.
 */
package com.obneren.WeNanoLight.Helpers

import android.util.Log
import com.google.android.libraries.maps.model.LatLng
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotAnnotation
import com.obneren.WeNanoLight.Models.SpotPayOut
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.WeNanoApp

class SpotHelper {
    companion object {
        fun getSpotAnnotations(androidID:String, spot: Spot, userLocation: LatLng?, completion: (SpotAnnotation) -> Unit) {
            getPublicSpotAnnotationsWithPayoutStatus(androidID, listOf(spot), userLocation) {
                // Only the first entry of the result is read; if the single spot does not survive
                // the display filters below, completion is not called.
                it.firstOrNull()?.let { annotation -> completion(annotation) }
            }
        }

        /**
         * The payout state here comes from the user's real payout history, while the list builder
         * fixes it. The annotation is never dimmed, has no icon name, and carries the caller's
         * subscribes flag.
         */
        fun getSpotAnnotation(androidID:String, spot: Spot, subscribes: Boolean, completion: (SpotAnnotation) -> Unit) {

            FirebaseHelper().getAllUserPayouts(androidID) {payouts ->
                checkAllSpotsForRecentPayout(spot, payouts) {
                        // d is the remaining wait in seconds: 0.0 when a payout is possible now
                        // and -1.0 for a spot that pays only once.
                        paid, paymentStatus, d ->
                    val annotation = SpotAnnotation(
                        spot,
                        LatLng(spot.latitude, spot.longitude),
                        paid,
                        paymentStatus,
                        d,
                        false, 1f,"", subscribes)

                    completion(annotation)
                }
            }
        }

        fun getPublicSpotAnnotationsWithPayoutStatus(
            androidID: String,
            spots:List<Spot>, userLocation: LatLng?, completion: (List<SpotAnnotation>) -> Unit) {
            getPublicSpotAnnotationsWithPayoutStatus(spots, userLocation,  completion)
        }

        /**
         * Every annotation built here gets the same payout fields ("First payouts", paid true,
         * wait 0.0) and subscribes false.
         */
        fun getPublicSpotAnnotationsWithPayoutStatus(spots:List<Spot>,
                                                     userLocation: LatLng?, completion: (List<SpotAnnotation>) -> Unit) {
            // If there is no current location, distances are measured from latitude 0.0, longitude
            // 0.0.
            val currentLocation = LatLng(WeNanoApp.currentLocationObject?.latitude ?: 0.0, WeNanoApp.currentLocationObject?.longitude ?: 0.0)
            // Returns without calling completion when no user is logged in.
            val user = UserManager.getUser() ?: return
            val spotAnnotations = mutableListOf<SpotAnnotation>()
            val spotCount = spots.count()
            spots.forEachIndexed {index, spot ->
                // This account is never shown on the map
                if (spot.spotAccount == "nano_3fbrey95jwskz8zax1ssc5jzbih6gxfbtw4qwsn8pssxcnq7c87nx135bwxu") { if (index + 1 == spotCount) completion(spotAnnotations); return@forEachIndexed }

                // The first match wins. For example, a spot with distancePayout 20000 and no
                // balance is still "special", and "marketplace" only applies when there is no
                // content requirement.
                val icon = if (spot.distancePayout > 10000) {
                    "special"
                }
                else if (spot.hasMarketplace && !spot.payoutContentRequirement) {
                    "marketplace"
                }
                else if (spot.remainingAmount < spot.minPayout) {
                    // For example, remainingAmount 0.5 with minPayout 1 and a content requirement
                    // gives "empty_milestone".
                    if (spot.payoutContentRequirement) "empty_milestone" else "empty"  // spot not enough balance
                }
                else {
                    if (spot.payoutContentRequirement) "active_milestone" else "active"
                }
                // A spot the user hosts gets an owner icon whatever was picked above.
                val iconName = if (spot.hostAccount == user.accountID) {
                    if (spot.payoutContentRequirement) "owner_milestone" else "owner"        // spot owner
                } else icon


                // Charity spots always get "charity", even over an owner icon.
                val iconFinal =
                    if (spot.isCharity) {
                        var iconName = if (spot.spotIconImage != "") "charity" else "charity"
                        iconName
                    }
                    else {
                        iconName
                    }

                // timeEnds is compared in seconds. A spot whose time has passed is left out of
                // every category below except owner and charity.
                val isSubscriptionPayable = spot.timeEnds < ((System.currentTimeMillis()/ 1000.0))

                // May be null, which the range checks below handle.
                val distance = CommonHelper.distanceBetween(currentLocation, LatLng(spot.latitude, spot.longitude))
                val outOfRange: Boolean
                var alpha: Float

                // Only the exact names "owner" and "empty" are exempt, so "owner_milestone" and
                // "empty_milestone" can be dimmed. For example, distance 600 with distancePayout
                // 500 on an "active" spot gives outOfRange and alpha 0.75.
                if(distance != null && (iconFinal != "owner") && (iconFinal != "empty") && (distance > spot.distancePayout) )
                {
                    outOfRange = true
                    alpha = 0.75f
                }
                else
                {
                    outOfRange = false
                    alpha = 1f
                }

                // Non-global spots are hidden when farther than three times their payout distance
                val notInFreeRange = if (!spot.isGlobal) {
                    Log.d("GLOBAL", "isNotGlobal ${spot.title}")
                    val distanceFromSpot = CommonHelper.distanceBetween(currentLocation, LatLng(spot.latitude, spot.longitude))
                    Log.d("GLOBAL", "distance ${distanceFromSpot}")
                    // A null distance counts as too far. For example, with distancePayout 100, a
                    // distance of 300 is not below 300, so the spot is hidden.
                    distanceFromSpot == null || !(distanceFromSpot < (spot.distancePayout*3))
                } else false

                val spotAnnot = SpotAnnotation(
                    spot,
                    LatLng(spot.latitude, spot.longitude),
                    true,  "First payouts", 0.0, outOfRange, alpha, iconFinal, false)

                // The checks are separate ifs, so one spot can be added more than once. An
                // out-of-range "active" spot with both payableSpots and unpayableSpots on is added
                // at both the active and the out-of-range checks.
                if (WeNanoApp.sPrefs.specialSpots && spotAnnot.icon == "special" &&  !isSubscriptionPayable) {
                    spotAnnotations.add(spotAnnot)
                }
                // Owner spots ignore both the subscription time and the range.
                if (WeNanoApp.sPrefs.mySpots && spotAnnot.icon.contains("owner")) {// owner
                    spotAnnotations.add(spotAnnot)
                }
                // contains matches both "active" and "active_milestone".
                if (WeNanoApp.sPrefs.payableSpots && spotAnnot.icon.contains("active") && !isSubscriptionPayable&& !notInFreeRange) {
                    spotAnnotations.add(spotAnnot)
                }
                if (WeNanoApp.sPrefs.unpayableSpots && spotAnnot.icon.contains("inactive") && !isSubscriptionPayable && !notInFreeRange) {
                    spotAnnotations.add(spotAnnot)
                }
                // Matches both "empty" and "empty_milestone".
                if (WeNanoApp.sPrefs.unpayableSpots && spotAnnot.icon.contains("empty") && !isSubscriptionPayable && !notInFreeRange) {
                    spotAnnotations.add(spotAnnot)
                }
                if (WeNanoApp.sPrefs.spotMarkets && spotAnnot.icon == "marketplace" && !isSubscriptionPayable && !notInFreeRange) {
                    spotAnnotations.add(spotAnnot)
                }
                if (WeNanoApp.sPrefs.unpayableSpots && spotAnnot.icon.contains("active") && spotAnnot.outOfRange && !isSubscriptionPayable && !notInFreeRange) {
                    spotAnnotations.add(spotAnnot)
                }
                   // Charity spots show whenever the preference is on, whatever their time or
                   // distance.
                   if (WeNanoApp.sPrefs.charitySpots && spotAnnot.spot.isCharity) {
                       spotAnnotations.add(spotAnnot)
                 }


                // Completion fires only from the last iteration (also when the last is the skipped
                // account). An empty list means it is not called.
                if (index + 1 == spotCount) {
                    completion(spotAnnotations)
                }
            }
        }


        /**
         * Calls completion exactly once, synchronously. For example, with daysBetweenPayout 2 the
         * wait is 172800 s, so a payout 100000 s ago gives WaitForPayout with 72800.
         */
        fun checkAllSpotsForRecentPayout(spot: Spot, payouts: ArrayList<SpotPayOut>, completion: (Boolean, String, Double) -> Unit) {
            //Verify with last payout:

            val payoutPeriod = 86400 //One day in seconds: 86400
            // Whole seconds since the epoch. Payout times are subtracted from this directly, so
            // they are treated as seconds.
            val currentTimestamp = System.currentTimeMillis() / 1000

            //First filter this spot:
            var spotPayouts = payouts.filter {
                // Only payouts to this spot's account count.
                it.spotAccount == spot.spotAccount
            }.toList()

            //Then sort by date
            spotPayouts = spotPayouts.sortedWith(compareByDescending {it.time})

            // After the descending sort, the first entry is the latest payout.
            if (!spotPayouts.isEmpty()) {
                // Zero means the spot pays each user once, so any earlier payout blocks it.
                if (spot.daysBetweenPayout.toInt() == 0) {
                    completion(false, "OneTimeOnly",-1.0)
                } else {
                    val secondsBetweenPayouts =
                        spot.daysBetweenPayout.toDouble() * payoutPeriod
                    val secondsSinceLastPayment =
                        (currentTimestamp - spotPayouts.get(0).time).toDouble()

                    // Exact equality falls to the wait branch, with 0.0 left.
                    if (secondsSinceLastPayment > secondsBetweenPayouts) {
                        completion(true, "AnotherPayout", 0.0)
                    } else {
                        completion(false, "WaitForPayout", (secondsBetweenPayouts - secondsSinceLastPayment))
                    }
                }
            } else {
                // The user has had no payout from this spot yet.
                completion(true, "FirstPayout", 0.0)
            }
        }
    }
}
