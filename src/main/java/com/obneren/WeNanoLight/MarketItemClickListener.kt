/*
 * Handles a tapped market item by logging its title and asking the SpothubActivity, reached
 * through MarketItemsLoaded, to show its popup.
 */
package com.obneren.WeNanoLight

import android.util.Log
import com.obneren.WeNanoLight.Models.MarketItem

internal class MarketItemClickListener(private val outer: MarketItemsLoaded) : Function1<MarketItem, Unit> {
    override fun invoke(it: MarketItem) {
        Log.d("MarketItem Clicked", it.title)
        outer.outer.showMarketItemPopup(it)
    }
}
