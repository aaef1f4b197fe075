package com.obneren.WeNanoLight

import kotlin.Unit
import kotlin.jvm.functions.Function1

class SendDonationStatusHandler(val parent: SendDonationInnerHandler): Function1<Boolean, Unit> {
    /**
     * The Boolean status is ignored; the charity totals are fetched again either way.
     */
    override fun invoke(p1: Boolean) {
        parent.parent.parent.fb.getCharityAmount(parent.parent.parent.charity.charityID, SendDonationCharityHandler(this))
    }

}
