/*
 * Applies each spot snapshot to the activity. It keeps one live spot registration, stores the new
 * spot, shows the paid-out total, then rechecks verification and user status. An update with no
 * snapshot is dropped, along with any error it carries.
 */
package com.obneren.WeNanoLight

import android.util.Log
import android.widget.TextView
import com.google.firebase.firestore.ListenerRegistration
import com.obneren.WeNanoLight.Models.Spot
import kotlin.jvm.internal.Ref

class ListenToSpotListener(val activity: SpothubActivity) : (ListenerRegistration?, Spot?, Error?) -> Unit{
    override operator fun invoke(registration: ListenerRegistration?, snapShot: Spot?, error: Error?){
        if(null != snapShot){
            if (activity.spotListener !== registration) activity.spotListener?.remove()
            activity.spotListener = registration
            activity.spotAnnotation.spot = snapShot
            Log.d("SpotListener","Was updated "+snapShot)
            val totalPayedout = Ref.DoubleRef()
            totalPayedout.element = 0.0
            // A stored total above zero is shown directly. Otherwise the payouts are fetched and
            // summed into a freshly zeroed accumulator, which is shown when the fetch returns.
            if(snapShot.totalPayedOut > 0.0){
                activity.findViewById<TextView>(R.id.spothub_payedout).text = "Paid out " + activity.round(snapShot.totalPayedOut, 2) + " Nano"
            } else {
                activity.fb.getAllPayoutsForSpot(activity.spotAnnotation.spot, ListenToSpotPayoutsCallback(this, totalPayedout))
            }
            activity.checkVerification()
            activity.checkUserStatus(ListenToSpotStatusCallback(this))
        }
    }
}
