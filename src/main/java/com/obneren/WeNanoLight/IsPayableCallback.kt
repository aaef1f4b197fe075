package com.obneren.WeNanoLight

import android.provider.Settings
import android.widget.TextView
import com.google.android.libraries.maps.model.LatLng
import com.obneren.WeNanoLight.Models.User

/**
 * Runs after the ban lookup. Checks run in order (ban, location, suspension, expiry, active state,
 * device payout), and the first failing one sets the payout text, reports false with a short
 * reason and stops.
 */
class IsPayableCallback(val spotActivity: SpothubActivity, val completion: (payable: Boolean, error: String) -> Unit, private val user: User) : (Boolean) -> Unit{
    override operator fun invoke(banned: Boolean){
        // User was banned from this spot
        if(banned) {
            spotActivity.hideTextInput(true)
            spotActivity.findViewById<TextView>(R.id.spothub_infolabel).setText("You are banned from this Spotchat, and not able to participate in the chat or get payouts")
            spotActivity.isBanned = true
            completion(false, "Banned")
            return
        }

        // No current location available
        if(WeNanoApp.currentLocationObject == null){
            spotActivity.findViewById<TextView>(R.id.spothub_bottom_payouttext).setText("missing location")
            spotActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).setText("No Payout")
            spotActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).isEnabled = false
            completion(false, "No location")
            return
        }

        // Determine the distance to the spot
        val currentPosition = WeNanoApp.currentLocationObject
        // Copied into a local because the shared property cannot be smart-cast, so it is checked
        // for null again.
        if(currentPosition != null){
            val curLocation = LatLng( currentPosition.latitude,  currentPosition.longitude  )
            var distance = spotActivity.distanceCurToSpot(spotActivity.spotAnnotation.coordinate, curLocation)

            // The user is suspended and not allowed to get payouts at public spots
            if (user.suspended && spotActivity.spotAnnotation.spot.isPublic) {
                spotActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).setText("No Payout")
                spotActivity.findViewById<TextView>(R.id.spothub_bottom_payouttext).setText("suspended from payouts")
                spotActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).isEnabled = false
                completion(false, "Suspended")
                return
            }

            // Continue to determine if spot has expired
            val timestamp: Long = System.currentTimeMillis() / 1000
            if(timestamp > spotActivity.spotAnnotation.spot.timeEnds){
                spotActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).setText("No Payout")
                spotActivity.findViewById<TextView>(R.id.spothub_bottom_payouttext).setText("spot has expired")
                spotActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).isEnabled = false
                completion(false, "Expired")
                return
            }

            // Spot must be active to get payouts
            if(!spotActivity.spotAnnotation.spot.active){
                spotActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).setText("No Payout")
                spotActivity.findViewById<TextView>(R.id.spothub_bottom_payouttext).setText("spot not active")
                spotActivity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).isEnabled = false
                completion(false, "Not Active")
                return
            }

            // Check if user has been paid out from this spot with this device id
            val androidID =
                Settings.Secure.getString(spotActivity.contentResolver, Settings.Secure.ANDROID_ID)
            // Completion is not called here. The result comes through PayoutStatusCallback, and
            // a missing distance is passed as Long.MAX_VALUE, so it fails the range check.
            spotActivity.fb.checkIfUserHadBeenPayedOut(androidID, spotActivity.spotAnnotation.spot, PayoutStatusCallback(this, distance?.toLong() ?: Long.MAX_VALUE))
        }
    }
}
