/*
 * A Runnable that runs one PayoutLocationUpdate step and then posts itself again one second later.
 * It stops once the shared payoutSent flag is true.
 */
package com.obneren.WeNanoLight

import android.os.Handler
import com.google.android.libraries.maps.model.LatLng
import kotlin.jvm.internal.Ref

class PayoutLocationPoller (private val updateLocationData: PayoutLocationUpdate, private val payoutSent: Ref.BooleanRef, private val handler: Handler, private val locationData: Ref.ObjectRef<ArrayList<LatLng>>): Runnable {
    override fun run() {
        updateLocationData()

        // The flag is checked after the update, so the step that sets payoutSent also ends the
        // loop. Removing all callbacks clears every pending post on this handler.
        if (payoutSent.element == true) {
            handler.removeCallbacksAndMessages(null)
        } else {
            handler.postDelayed(this, 1000)
        }

    }

}
