/*
 * One step of the location check that guards a payout. Each call while a location is known records
 * the current position. Once more than nine samples exist, the step either starts the payout or
 * reports a mocked location. All state lives in Ref holders shared with the poller, so the samples
 * and the payoutSent and payoutStopped flags persist across calls. PayoutLocationPoller calls this
 * step every second until payoutSent is true.
 */
package com.obneren.WeNanoLight

import android.location.Location
import android.os.Handler
import android.widget.TextView
import com.google.android.libraries.maps.model.LatLng
import com.obneren.WeNanoLight.Models.SpotAnnotation
import kotlin.jvm.internal.Ref

class PayoutLocationUpdate (private val activity: SpothubActivity, private val locationData: Ref.ObjectRef<ArrayList<LatLng>>, private val payoutSent: Ref.BooleanRef, private val payoutStopped: Ref.BooleanRef, private val currentSpot: SpotAnnotation, private val locations: Ref.ObjectRef<ArrayList<Location>>, private val handler: Handler): Function0<Unit> {
    override fun invoke() {
        // With no current location the call does nothing, and the poller simply tries again.
        if (WeNanoApp.currentLocationObject != null) {
            activity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).text =
                "Processing"
            activity.findViewById<TextView>(R.id.spothub_bottom_payouttext).text =
                "verifying location"

            // The size is checked before adding, so from an empty list calls 1 to 10 add samples
            // (sizes 0 to 9). The 11th call sees size 10 and finishes.
            if (locationData.element.size > 9) {
                if (!payoutSent.element && !payoutStopped.element) {

                    // Runs only if no sample came from a mock provider and the payout was not
                    // already started.
                    activity.startPayout(
                        currentSpot,
                        locationData.element,
                        locations.element
                    )
                }

                // A mock reading in any sample fails the payout here, shows a warning popup and
                // re-enables the payout button.
                if (payoutStopped.element) {
                    activity.standardPopup("Payout Failed", "It appears you are mocking your location. This can lead to your account being suspended for payouts", "Close")
                    activity.payoutInProgress = false
                    activity.checkVerification()
                    activity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).isEnabled =
                        true
                }

                // Clears pending posts on the handler so no further step is queued.
                handler.removeCallbacksAndMessages(null)

                // Set on both the success and the stopped path, so the poller ends either way.
                payoutSent.element = true

            } else {
                locationData.element.add(
                    LatLng(
                        WeNanoApp.currentLocationObject!!.latitude,
                        WeNanoApp.currentLocationObject!!.longitude
                    )
                )

                if (WeNanoApp.currentLocationObject != null) {
                    // A mocked reading marks the payout as stopped, but sampling continues until
                    // the count is reached.
                    if (WeNanoApp.currentLocationObject!!.isFromMockProvider) {
                        payoutStopped.element = true
                        activity.payoutInProgress = false
                    }
                } else {
                    payoutStopped.element = true
                    activity.payoutInProgress = false
                }

                // The full Location objects are kept alongside the LatLng list, and both lists are
                // handed to startPayout.
                locations.element.add(WeNanoApp.currentLocationObject!!)

            }

        }
    }

}
