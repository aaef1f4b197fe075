/*
 * Sets the popup's ban label from a subscriber's current ban state. For a non-null subscriber it
 * asks isbanned about the activity's current spot, then writes "remove ban" or "ban user" from the
 * Boolean its callback receives.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.TextView
import com.obneren.WeNanoLight.Models.spotSubscriber

internal class BanSubscriberHandler(
    private val charityhubActivity: CharityhubActivity,
    private val popupView: View
) : (spotSubscriber?) -> Unit {

    // Implement the invoke method of the function interface
    override fun invoke(subscriber: spotSubscriber?) {
        subscriber?.let {
            // Subscribers with an empty deviceID are skipped, so the label keeps whatever text it
            // already had.
            if (it.deviceID != "") {
                charityhubActivity.fb.isbanned(charityhubActivity.spotAnnotation.spot, it) { isBanned ->
                    if (isBanned) {
                        popupView.findViewById<TextView>(R.id.popup_useradm_ban_text).text =
                            "remove ban"
                    } else {
                        popupView.findViewById<TextView>(R.id.popup_useradm_ban_text).text =
                            "ban user"
                    }
                }
            }
        }
    }
}
