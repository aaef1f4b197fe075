/*
 * Enables deletion of a spot in EditSpotActivity when an account lookup result allows it, and
 * otherwise disables the secondary button. As an (AccountInfo?) -> Unit function object, it can be
 * passed wherever such a callback is expected. Deletion also depends on a second lookup of the
 * spot's market items through activity.fb.
 */
package com.obneren.WeNanoLight

import android.widget.Button
import android.widget.TextView
import com.obneren.WeNanoLight.Helpers.AccountInfo

// the secondary button is enabled for deletion only when the balance is below 0.01 NANO and no market items are left;
// otherwise it is disabled
class UpdateStyleHandler(private val activity: EditSpotActivity) : (AccountInfo?) -> Unit {
        override fun invoke(info: AccountInfo?) {
            if (info != null) {
                if (info.error == "") {
                    if (info.balanceNANO < 0.01) {
                    // The button is only updated inside the market-items callback. If items are
                    // left, nothing changes here, so the button keeps its current state.
                    activity.fb.getMarketItems(activity.spot) {marketItems ->
                        if (marketItems.size == 0) {
                            activity.findViewById<Button>(R.id.spotedit_secondary_btn).apply {
                                isEnabled = true
                                text = "Delete Spot"
                            }
                            activity.findViewById<TextView>(R.id.spotedit_status).apply { this.text = "The balance is below min payout, so you can decide to remove it from the map if you wish" }
                            activity.setDeleteClick()
                        }
                    }
                    } else {
                        activity.findViewById<Button>(R.id.spotedit_secondary_btn).apply { isEnabled = false }
                    }
                } else {
                    // Any error text disables the button, and so does a null result.
                    activity.findViewById<Button>(R.id.spotedit_secondary_btn).apply { this.isEnabled = false }
                }
            } else {
                activity.findViewById<Button>(R.id.spotedit_secondary_btn).apply { this.isEnabled = false }
            }
        }
    }
