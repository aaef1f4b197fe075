package com.obneren.WeNanoLight

import kotlin.Unit
import kotlin.jvm.functions.Function2

class SendDonationCharityHandler(private val parent: SendDonationStatusHandler): Function2<Double, Int, Unit> {
    override fun invoke(p1: Double, p2: Int) {
        // The fetched totals replace the charity's values, and the whole charity is then saved.
        parent.parent.parent.parent.charity.NANODonated = p1
        parent.parent.parent.parent.charity.donors = p2
        parent.parent.parent.parent.fb.updateCharity(parent.parent.parent.parent.charity)
    }

}
