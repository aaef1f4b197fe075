/*
 * Receives the charity's donated total and donor count, writes them onto the activity's charity,
 * and saves it through fb.updateCharity.
 */
package com.obneren.WeNanoLight


internal class SendDonationCharityHandler(private val parent: SendDonationStatusHandler): Function2<Double, Int, Unit> {
    override fun invoke(p1: Double, p2: Int) {
        parent.parent.parent.activity.charity.NANODonated = p1
        parent.parent.parent.activity.charity.donors = p2
        parent.parent.parent.activity.fb.updateCharity(parent.parent.parent.activity.charity)
    }

}
