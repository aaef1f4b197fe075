/*
 * Takes a possibly null spot subscriber and, when one is given, asks whether it is banned from the
 * current spot, handing the answer to BanLabelUpdater(this).
 */
package com.obneren.WeNanoLight

import android.view.View
import com.obneren.WeNanoLight.Models.spotSubscriber

class ModroomBanSubscriberHandler(val activity: SpothubModroomActivity, val view: View):
    (spotSubscriber?) -> Unit {
    override fun invoke(spotSubscriber: spotSubscriber?) {
        spotSubscriber?.let {
           activity.fb.isbanned(activity.spotAnnotation.spot, spotSubscriber, BanLabelUpdater(this))

        }
    }
}
