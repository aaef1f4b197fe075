/*
 * Stores a payout verification result in the shared isVerified ref and sets the popup's verify
 * label to match, so the caller can read the latest state afterwards.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class PayoutVerifyStateHandler(
    val isVerified: Ref.BooleanRef,
    val popupView: View,

): (Boolean) -> Unit {

    override fun invoke(verified: Boolean) {
        isVerified.element = verified

        when {
            isVerified.element -> popupView.findViewById<TextView>(R.id.popup_useradm_verifyforpayout_text).text =
                "remove payout verification"
            else -> popupView.findViewById<TextView>(R.id.popup_useradm_verifyforpayout_text).text =
                "verify for payouts"
        }
    }
}
