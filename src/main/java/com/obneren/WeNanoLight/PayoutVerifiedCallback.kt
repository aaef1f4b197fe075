/*
 * Decides whether a payout for the selected spot first asks for a phone number through
 * enterPhoneNr or goes straight to preStartPayout. The decision rests on the verification choice
 * and on whether the user is already verified. Both the activity and the spot are read from the
 * PayoutActionCallback parent.
 */
package com.obneren.WeNanoLight

import android.widget.TextView
import kotlin.random.Random
import org.json.JSONException

class PayoutVerifiedCallback(val parent: PayoutActionCallback, val isVerified: Boolean): (String?) -> Unit{
    override fun invoke(choice: String?) {
        try{
            if(choice == Consts.NEVER){
                parent.activity.preStartPayout(parent.selectedSpot)
            }else if(choice == Consts.ONCE){
                if(!isVerified){
                    parent.activity.enterPhoneNr(parent.selectedSpot)
                }else{
                    parent.activity.preStartPayout(parent.selectedSpot)
                }
            }else if(choice == Consts.RANDOM){
                if(!isVerified){
                    parent.activity.enterPhoneNr(parent.selectedSpot)
                }else{
                    // nextInt(0,10) yields 0 to 9, so a verified user is asked for the number
                    // again about one time in ten.
                    if(Random.nextInt(0,10) == 1){
                        parent.activity.enterPhoneNr(parent.selectedSpot)
                    }else{
                        parent.activity.preStartPayout(parent.selectedSpot)
                    }
                }
            }else if(choice == Consts.ALWAYS){
                parent.activity.enterPhoneNr(parent.selectedSpot)
            }else{
                parent.activity.enterPhoneNr(parent.selectedSpot)
            }
        }catch(e: JSONException){
            e.printStackTrace()
            parent.activity.standardPopup("Payout Failed", "No response from server, please try again later", "Close")
            parent.activity.payoutInProgress = false
            (parent.activity.findViewById(R.id.spothub_bottom_payout_btn) as TextView).isEnabled = true
        }
    }
}
