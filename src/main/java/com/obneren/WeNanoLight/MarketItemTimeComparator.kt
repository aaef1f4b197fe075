/*
 * Orders market items newest first: the arguments are swapped in compareValues, so a later
 * timeOfListing sorts earlier.
 */
package com.obneren.WeNanoLight

import com.obneren.WeNanoLight.Models.MarketItem

class MarketItemTimeComparator<T>: Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        return compareValues((o2 as MarketItem).timeOfListing, (o1 as MarketItem).timeOfListing)
    }

}
