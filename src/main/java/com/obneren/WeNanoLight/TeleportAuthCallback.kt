/*
 * First stage of the teleport chain. A valid authentication asks the server to buy a teleport for
 * the current spot. An invalid one shows an error and enables the teleport button again. It
 * carries the amount, duration, user, seed, message and the shared spot and developer amounts that
 * the later stages read.
 */
package com.obneren.WeNanoLight

import android.widget.TextView
import com.obneren.WeNanoLight.Models.User
import kotlin.jvm.internal.Ref

class TeleportAuthCallback(val activity: SpothubActivity, val amount: Double, val duration: Int, val user: User, val teleportSpot: Ref.DoubleRef, val seed: ByteArray, val teleportDev: Ref.DoubleRef, val message: String) : (Boolean) -> Unit {
    override fun invoke(isValid: Boolean) {
        if(isValid){
            activity.serverRequest.spotchatBuyinTeleport(activity.spotAnnotation.spot, amount, duration.toDouble(), "", TeleportResponseCallback(this))
        }else{
            (activity.findViewById(R.id.spothub_infolabel) as TextView).text = "Authentication failed"
            (activity.findViewById(R.id.spothub_teleport_btn) as TextView).isEnabled = true
        }
    }
}
