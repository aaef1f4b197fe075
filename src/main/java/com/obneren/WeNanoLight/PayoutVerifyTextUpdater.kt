/*
 * Stores the reported payout-verification state into a shared BooleanRef and labels the popup to
 * match.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class PayoutVerifyTextUpdater(
    private val isVerified: Ref.BooleanRef,
    private val popupView: View
) : (Boolean) -> Unit {
    override fun invoke(isVerifiedt: Boolean) {
        // Writing through the holder lets any code holding the same BooleanRef see this state
        // after the callback runs.
        isVerified.element = isVerifiedt
        if (isVerified.element) {
            popupView.findViewById<TextView>(R.id.popup_useradm_verifyforpayout_text).text =
                "remove payout verification"
        } else {
            popupView.findViewById<TextView>(R.id.popup_useradm_verifyforpayout_text).text =
                "verify for payouts"
        }
    }
}
