/*
 * Receives the loaded market items and stores a sorted copy on SpothubActivity. It then builds a
 * new MarketItemList adapter with click handling and attaches it to the item list only while the
 * marketplace chip is checked.
 */
package com.obneren.WeNanoLight

import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.obneren.WeNanoLight.Models.MarketItem
import com.obneren.WeNanoLight.ViewComponents.MarketItemList

internal class MarketItemsLoaded(val outer: SpothubActivity) : Function1<ArrayList<MarketItem>, Unit> {
    override fun invoke(marketItems: ArrayList<MarketItem>) {
        Log.d("MARKETITEMS", marketItems.size.toString())
        // Items are stored newest listing first, as defined by MarketItemTimeComparator.
        outer.marketItems = arrayListOf(
            *marketItems.sortedWith(MarketItemTimeComparator<MarketItem>()).toTypedArray()
        )

        //set up recycler view
        outer.marketItemAdapter = MarketItemList(ArrayList(outer.marketItems))

        outer.marketItemAdapter.setOnItemClick(MarketItemClickListener(this))

        val chipGroup = outer.findViewById<ChipGroup>(R.id.spothub_selection_cg)
            val checkedId = chipGroup.checkedChipId

        val marketplace = outer.findViewById<Chip>(R.id.spothub_selection_marketplace)

        // When another chip is checked, or none is, the new adapter is stored on the activity but
        // not shown, and the list keeps its current adapter.
        if (checkedId == marketplace.id) {
                outer.findViewById<RecyclerView>(R.id.spothub_itemlist).adapter =
                    outer.marketItemAdapter

            outer.findViewById<RecyclerView>(R.id.spothub_itemlist).adapter?.notifyDataSetChanged()
        }
    }
}
