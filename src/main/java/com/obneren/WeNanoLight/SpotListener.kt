/*
 * Reacts to each spot update by storing the spot on the activity's annotation, showing a paid-out
 * total, then re-running the verification and user-status checks. A positive stored total is shown
 * directly. Otherwise the spot's payouts are fetched and summed asynchronously. Chat availability
 * is checked only when checkUserStatus reports true, and null updates are ignored.
 */
package com.obneren.WeNanoLight

import android.util.Log
import android.widget.TextView
import com.obneren.WeNanoLight.Models.Spot

class SpotListener(private val activity : SpothubActivity) : (Spot?) -> Unit{
    override fun invoke(fbSpot: Spot?) {
        if (fbSpot != null) {
            activity.spotAnnotation.spot = fbSpot
            Log.d("SpotListener", "Was updated ${fbSpot}")
            // Declared fresh on each update and captured by the payout callback, so every fetch
            // sums from zero.
            var totalPayedOut = 0.0
            if(fbSpot.totalPayedOut>0.0){
                val totalPayedoutTV = activity.findViewById<TextView>(R.id.spothub_payedout)
                totalPayedoutTV.text = "Paid out " + activity.round(fbSpot.totalPayedOut , 2) + " Nano"
            }else{
                // Payouts of 1.5 and 2.25, for example, sum to 3.75 before rounding to two places.
                activity.fb.getAllPayoutsForSpot(activity.spotAnnotation.spot) { fbPayouts ->
                    for(payout in fbPayouts){
                        totalPayedOut += payout.amount
                    }
                    val totalPayedoutTV = activity.findViewById<TextView>(R.id.spothub_payedout)
                    totalPayedoutTV.text = "Paid out " + activity.round(totalPayedOut , 2) + " Nano"
                }
            }
            // These checks run as soon as the payout fetch is requested, not after its callback,
            // so they may finish before the paid-out text changes.
            activity.checkVerification()
            activity.checkUserStatus {
                if(it){
                    activity.checkChatAvailability()
                }
            }

        }
    }

}
