/*
 * Second stage of the teleport chain, handling the server's teleport response. An error shows its
 * text and enables the teleport button again. Success sends the spot amount from the user's
 * account to the spot account and hands the result to SendResponseCallback.
 */
package com.obneren.WeNanoLight

import android.widget.TextView
import com.rotilho.jnano.commons.NanoKeys
import com.obneren.WeNanoLight.Models.ServerRequest
import java.math.BigDecimal
import java.math.RoundingMode

class TeleportResponseCallback(val parent: TeleportAuthCallback) : (ServerRequest.TeleportResponse) -> Unit{
    override fun invoke(teleportResponse: ServerRequest.TeleportResponse) {
        // An error is checked before success; with no error and success false, the callback
        // returns without changing any view.
        if(teleportResponse.error != null){
            (parent.activity.findViewById(R.id.spothub_infolabel) as TextView).text = "Teleportation failed with error ${teleportResponse.error}"
            (parent.activity.findViewById(R.id.spothub_teleport_btn) as TextView).isEnabled = true
            return
        }
        if(teleportResponse.success){
            // teleportSpot is read from the shared Ref.DoubleRef when the response arrives and cut
            // to 4 decimals rounding down, so 2.56789 becomes 2.5678. The payment is signed with
            // key index 0 of the seed.
            var amount = BigDecimal(parent.teleportSpot.element.toString()).setScale(4, RoundingMode.DOWN)
            parent.activity.transactionHelper.send(parent.user.accountID, parent.activity.spotAnnotation.spot.spotAccount, amount, NanoKeys.createPrivateKey(parent.seed, 0), SendResponseCallback(this))
        }
    }
}
