/*
 * Turns an account-info reply into the spot's balance in whole Nano, then asks fb for the spot's
 * pending payout requests and hands both to PayoutRequestsCallback.
 */
package com.obneren.WeNanoLight

import com.obneren.WeNanoLight.Helpers.AccountInfo
import java.math.BigDecimal

internal class AccountInfoCallback(val outer: PayoutStatusCallback) : Function1<AccountInfo?, Unit> {
    override fun invoke(info: AccountInfo?) {
        val balanceNano = if (info == null) {
            BigDecimal(0)
        } else if (info.error != "") {
            BigDecimal(0)
        } else {
            // movePointLeft(30) shifts the raw integer balance 30 decimal places; a null reply or
            // a non-empty error both give zero instead.
            BigDecimal(info.balance).movePointLeft(30)
        }
        outer.outer.spotActivity.fb.getPendingPayoutRequests(
            outer.outer.spotActivity.spotAnnotation.spot,
            PayoutRequestsCallback(this, balanceNano)
        )
    }
}
