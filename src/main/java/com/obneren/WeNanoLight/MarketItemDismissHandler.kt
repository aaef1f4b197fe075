/*
 * Closes the market item popup when called, whatever the success flag.
 */
package com.obneren.WeNanoLight

class MarketItemDismissHandler (private val parent: MarketItemPopupClickListener): (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        parent.popupWindow.dismiss()
    }

}
