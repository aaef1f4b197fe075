/*
 * Compares the account balance fetched for a teleport against its price, then either pays and
 * closes the popup or reports that the balance is too low.
 */
package com.obneren.WeNanoLight

import android.widget.PopupWindow
import android.widget.TextView

import com.obneren.WeNanoLight.Helpers.AccountInfo

class TeleportInfoCallback(private val activity: SpothubActivity, private val popupWindow: PopupWindow, private val amount : Double): (AccountInfo?)
-> Unit {

    override fun invoke(info: AccountInfo?) {
        // A null info or a non-empty error does nothing, so the popup stays open with no message.
        if (info != null && info.error == "") {
            // For example, a balance of 0.5 against an amount of 1.0 shows the failure text.
            if (info.balanceNANO < amount) {
                activity.findViewById<TextView>(R.id.spothub_infolabel).text = "Teleport failed, your balance is too low"
                return
            } else {
                activity.payTeleport()
                popupWindow.dismiss()
            }
        }
    }
}
