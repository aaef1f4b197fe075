package com.obneren.WeNanoLight

/**
 * Runs once the sold state of a market item is written. The item popup closes only when the write
 * succeeded, so a failed write leaves it open.
 */
class MarketItemSoldHandler(private val listener: MarketItemPopupClickListener): (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) {
            listener.popupWindow.dismiss()
        }
    }
}
