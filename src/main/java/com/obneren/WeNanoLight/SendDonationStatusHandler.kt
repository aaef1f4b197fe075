/*
 * When the status callback fires, fetches the charity's totals by charityID and forwards them to
 * SendDonationCharityHandler.
 */
package com.obneren.WeNanoLight


internal class SendDonationStatusHandler(val parent: DonationResultHandler): Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        parent.parent.activity.fb.getCharityAmount(parent.parent.activity.charity.charityID, SendDonationCharityHandler(this))
    }

}
