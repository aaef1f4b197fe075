/*
 * Stores a payout verification result in a shared BooleanRef and updates the popup's verification
 * label to match, so every holder of the same ref reads the latest result.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class PayoutVerifyLabelUpdater(private val isVerified: Ref.BooleanRef, private val view: View)
    : (Boolean) -> Unit {
    override fun invoke(isVerifiedRes: Boolean) {
        // Written before the label is chosen, so the label and the ref always agree.
        isVerified.element = isVerifiedRes
        if (isVerified.element) {
            val txtupdateverify = view.findViewById<TextView>(R.id.popup_useradm_verifyforpayout_text)
            txtupdateverify.text = "remove payout verification"
        } else {
            val txtupdateverify = view.findViewById<TextView>(R.id.popup_useradm_verifyforpayout_text)
            txtupdateverify.text = "verify for payouts"
        }
    }
}
