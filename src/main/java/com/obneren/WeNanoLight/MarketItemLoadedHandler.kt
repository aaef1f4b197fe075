/*
 * Reacts to a loaded market item by showing either a listing-removed alert or the item popup, and
 * does nothing for a null item.
 */
package com.obneren.WeNanoLight

import com.obneren.WeNanoLight.Models.MarketItem

class MarketItemLoadedHandler(
    private val listener:SpotMessageClickListener
): (MarketItem?) -> Unit {

    override fun invoke(item: MarketItem?) {
        if (item != null) {
            // Inactive items, or items listed more than 2592000 seconds before now, get the alert.
            // For example, an item listed at 1000 s counts as expired once the current time passes
            // 2593000 s.
            if (!item.active || (item.timeOfListing < (System.currentTimeMillis() / 1000.0) - 2592000)) {
                listener.activity.showAlertPopup(
                    "Listing removed",
                    "This listing is no longer active, it is either sold, removed or expired",
                    "",
                    "Close"
                )
            } else {
                listener.activity.showMarketItemPopup(item)
            }

        }
    }
}
