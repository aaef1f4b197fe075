/*
 * Handles the server's payout-request check. On success it makes sure the user follows the spot
 * chat, then opens SendPayoutRequestActivity with the spot and the current coordinates. On failure
 * it shows the reason in the info label.
 */
package com.obneren.WeNanoLight

import android.content.Intent
import android.os.Parcelable
import android.widget.TextView

class AlertPopupRequestHandler(private val listener: AlertPopupClickListener): (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, reason: String) {
        if (success) {
            // Toggles only when there is no subscription, so an existing subscription is not
            // switched off.
            if (listener.activity.spotChatSubscription == null) {
                listener.activity.toggleSubscription()
            }

            val intent = Intent(
                listener.activity,
                SendPayoutRequestActivity::class.java
            )
            intent.putExtra(
                "spot",
                listener.activity.spotAnnotation.spot as Parcelable?
            )
            // If no location is known, both coordinates are sent as 0.0.
            intent.putExtra(
                "latitude",
                WeNanoApp.currentLocationObject?.latitude ?: 0.0
            )
            intent.putExtra(
                "longitude",
                WeNanoApp.currentLocationObject?.longitude ?: 0.0
            )
            listener.activity.startActivity(
                intent
            )
        } else {
            // The server's reason is appended as is.
            listener.activity.findViewById<TextView>(R.id.spothub_infolabel).text = "You are not able to send a request with the following error: " + reason
        }
    }

}
