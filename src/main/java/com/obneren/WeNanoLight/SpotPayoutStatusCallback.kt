/*
 * Decides whether the spot screen's payout button is usable and what the label under it says,
 * given whether the user is banned. A ban hides text input and stops here. Otherwise the checks
 * run in a fixed order: location known, no suspension on a public spot, end time not passed, spot
 * active. Each failing check writes "No Payout", disables the button and returns. After that, an
 * async payout history check, the distance test and an async balance lookup decide the final
 * state, so the views may change after invoke has returned.
 */
package com.obneren.WeNanoLight

import android.provider.Settings
import android.util.Log
import android.widget.TextView
import com.google.android.libraries.maps.model.LatLng
import com.obneren.WeNanoLight.Helpers.AccountInfo
import com.obneren.WeNanoLight.Models.User
import java.math.BigDecimal
import kotlin.math.roundToInt

internal class SpotPayoutStatusCallback(private val spothubActivity: SpothubActivity, private val user: User) :
    Function1<Boolean, Unit> {
    override fun invoke(isBanned: Boolean) {
        //user is banned
        if (isBanned) {
            spothubActivity.hideTextInput(true)
            val infoLabel = spothubActivity.findViewById<TextView>(R.id.spothub_infolabel)
            infoLabel.text =
                "You are banned from this Spotchat, and not able to participate in the chat or get payouts"
            // The flag is stored on the activity; the payout button and its label are not touched
            // on this path.
            spothubActivity.isBanned = true
            //user is not banned
        } else {

            // Without a current location no distance can be measured, so the button is disabled
            // before any other check.
            if (WeNanoApp.currentLocationObject == null) {
                spothubActivity.findViewById<TextView>(R.id.spothub_bottom_payouttext).text =
                    "missing location"
                spothubActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).text =
                    "No Payout"
                spothubActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).isEnabled =
                    false
                return

            }

            val currentLocation = WeNanoApp.currentLocationObject ?: return
            val currentCoordinates =
                LatLng(currentLocation.latitude, currentLocation.longitude)

            // Long.MAX_VALUE stands for an unknown distance, so it fails the range check further
            // down.
            val distanceToSpot: Long =
                spothubActivity.distanceCurToSpot(
                    spothubActivity.spotAnnotation.coordinate,
                    currentCoordinates
                )?.toLong() ?: Long.MAX_VALUE

            //at first: check if user is suspended
            if (user.suspended && spothubActivity.spotAnnotation.spot.isPublic) {
                // Suspension blocks payouts only on public spots; a suspended user on a spot that
                // is not public goes on to the next checks.
                spothubActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).text =
                    "No Payout"
                spothubActivity.findViewById<TextView>(R.id.spothub_bottom_payouttext).text =
                    "suspended from payouts"
                spothubActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).isEnabled =
                    false

                return

            }

            //second: check if spot has expired time
            if ((System.currentTimeMillis() / 1000) > spothubActivity.spotAnnotation!!.spot.timeEnds) {
                // Whole seconds since the epoch are compared with timeEnds: a spot ending at
                // second 1000 still passes at second 1000 and fails from second 1001.
                spothubActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).text =
                    "No Payout"
                spothubActivity.findViewById<TextView>(R.id.spothub_bottom_payouttext).text =
                    "spot has expired"
                spothubActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).isEnabled =
                    false
                return

            }

            //third: check if spot is active
            if (!spothubActivity.spotAnnotation!!.spot.active) {
                // An inactive spot pays nothing even before its end time.
                spothubActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).text =
                    "No Payout"
                spothubActivity.findViewById<TextView>(R.id.spothub_bottom_payouttext).text =
                    "spot not active"
                spothubActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).isEnabled =
                    false
                return

            }

            //fourth: check if user has been payed out recently
            val androidID = Settings.Secure.getString(
                spothubActivity.contentResolver,
                Settings.Secure.ANDROID_ID
            )

            // The payout history is looked up by the device's ANDROID_ID together with the spot.
            // The distance and balance tests run only inside this callback, and only when it
            // allows a payout.
            spothubActivity.fb.checkIfUserHadBeenPayedOut(
                androidID,
                spothubActivity.spotAnnotation.spot
            ) { userAllowedForPayout: Boolean, paymentStatus: String, secondsUntilPayoutPossible: Double ->
                if (!userAllowedForPayout) {
                    spothubActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).text =
                        "No Payout"
                    spothubActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).isEnabled =
                        false

                    // A daysBetweenPayout below 1 is shown as a one-time payout. Otherwise the
                    // wait is shown in hours below 24 and in days from 24 on.
                    if (spothubActivity.spotAnnotation.spot.daysBetweenPayout < 1.0) {
                        spothubActivity.findViewById<TextView>(R.id.spothub_bottom_payouttext).text =
                            "one time only"
                    } else {
                        // For example, 5400 s is 1.5 h, which roundToInt shows as "wait 2
                        // hour(s)". 129600 s is 36 h, which is 1.5 days, shown as "wait 2 day(s)".
                        val hoursUntilPayout = secondsUntilPayoutPossible / 3600
                        if (hoursUntilPayout < 24) {
                            spothubActivity.findViewById<TextView>(R.id.spothub_bottom_payouttext).text =
                                "wait ${hoursUntilPayout.roundToInt()} hour(s)"
                        } else {
                            spothubActivity.findViewById<TextView>(R.id.spothub_bottom_payouttext).text =
                                "wait ${(hoursUntilPayout / 24).roundToInt()} day(s)"
                        }
                    }
                } else if (distanceToSpot < spothubActivity.spotAnnotation.spot.distancePayout) {
                    // Only a device nearer than distancePayout reaches this second async call,
                    // which reads the balance of the spot's own account.
                    spothubActivity.RPCHelper.accountInfo(
                        spothubActivity.spotAnnotation.spot.spotAccount
                    ) { info: AccountInfo? ->
                        // spot balance converted from raw units to Nano
                        val balanceNano: BigDecimal = when {
                            // A missing reply, or one carrying an error, counts as a zero balance,
                            // so the button is disabled whenever minPayout is positive.
                            info == null -> BigDecimal(0)
                            info.error != "" -> BigDecimal(0)
                            else -> info.balance.toBigDecimal().movePointLeft(30)
                        }

                        // The balance arrives in raw units and movePointLeft(30) turns it into
                        // Nano: 3 followed by 30 zeros raw is 3 Nano. The spot must hold at least
                        // one minPayout.
                        if (balanceNano.toDouble() < spothubActivity.spotAnnotation.spot.minPayout) {
                            Log.d("balanceNano", "Is too low")
                            spothubActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).text =
                                "No Payout"
                            spothubActivity.findViewById<TextView>(R.id.spothub_bottom_payouttext).text =
                                "spotbalance too low"
                            spothubActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).isEnabled =
                                false
                        } else {
                            Log.d("balanceNano", "Is ok")
                            spothubActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).text =
                                "Get Payout"
                            // The label shows minPayout as the amount that will be paid.
                            spothubActivity.findViewById<TextView>(R.id.spothub_bottom_payouttext).text =
                                "pays out ${spothubActivity.spotAnnotation.spot.minPayout} Nano"
                            spothubActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).isEnabled =
                                true
                        }
                    }
                } else {
                    // Reached when the history allows a payout but the distance is not below
                    // distancePayout, which includes an unknown distance.
                    spothubActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).text =
                        "No Payout"
                    spothubActivity.findViewById<TextView>(R.id.spothub_bottom_payouttext).text =
                        "out of range"
                    spothubActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).isEnabled =
                        false
                }
            }
        }
    }
}
