/*
 * For a loaded subscriber, asks fb whether they are banned from the current spot so that
 * BanStateHandler can update this popup's label. A null subscriber or an empty deviceID skips the
 * check.
 */
package com.obneren.WeNanoLight

import android.view.View
import com.obneren.WeNanoLight.Models.spotSubscriber

class SubscriberBanHandler (
    val activity:SpothubActivity,
    val popupView:View
):(spotSubscriber?) -> Unit {

    override fun invoke(line: spotSubscriber?) {
        if (line != null) {
            if (line.deviceID != "") {
                activity.fb.isbanned(activity.spotAnnotation.spot, line, BanStateHandler(this))
            }
        }
    }
}
