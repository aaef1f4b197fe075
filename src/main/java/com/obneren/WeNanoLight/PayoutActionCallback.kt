/*
 * Takes the verification result for a payout on the chosen spot and asks
 * activity.twillio.shouldVerify which verification choice applies. It then passes that choice and
 * the result on to PayoutVerifiedCallback.
 */
package com.obneren.WeNanoLight

import android.widget.TextView
import com.obneren.WeNanoLight.Models.SpotAnnotation

class PayoutActionCallback(val activity: SpothubActivity, val selectedSpot: SpotAnnotation) : (Boolean, String?) -> Unit{
    override fun invoke(isVerified: Boolean, error: String?) {
        // Only this exact error string stops the flow here; any other error, or none, goes on to
        // the verification choice.
        if(error != null && error == "No response from server"){
            (activity.findViewById(R.id.spothub_infolabel) as TextView).text = "No response from the server, please try again later"
            return
        }
        activity.twillio.shouldVerify(PayoutVerifiedCallback(this, isVerified))
    }
}
