/*
 * Runs when the market item popup's action button is tapped, taking one of three paths by who taps
 * and the inRange flag. The seller's tap saves the item as sold with a timestamp. Any other user's
 * tap looks up the seller and opens a private chat. That popup closes only once the chat arrives,
 * so a missing seller leaves it open.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow

import com.obneren.WeNanoLight.Models.MarketItem
import com.obneren.WeNanoLight.Models.User

class MarketItemPopupClickListener(val activity: SpothubActivity, val user: User, val marketItem: MarketItem, val popupWindow: PopupWindow, val inRange: Boolean): View.OnClickListener{

    override fun onClick(view: View) {
        // The seller marks the item as sold; anyone else opens a private chat with the seller
        if(user.accountID == marketItem.seller){
            marketItem.sold = true
            // Sale time is stored in seconds with a fractional part, e.g. 1500 ms becomes 1.5.
            marketItem.timeSold = System.currentTimeMillis()/1000.0
            activity.fb.updateMarketItem(marketItem, MarketItemDismissHandler(this))
        } else if(inRange){
            activity.fb.getPersonFromDB(marketItem.seller){ person ->
                if(person != null){
                    // In range, the chat is fetched only after the contact is added; if adding
                    // fails, nothing else happens.
                    activity.fb.addContactForMarketSell(marketItem){ added ->
                        if(added){
                            activity.fb.getPrivateChat(person){ chat ->
                                popupWindow.dismiss()
                                activity.showMarketDisclaimerPopup(person, chat)
                            }
                        }
                    }
                }
            }
        } else {
            activity.fb.getPersonFromDB(marketItem.seller){ person ->
                if(person != null){
                    activity.fb.getPrivateChat(person){ chat ->
                        popupWindow.dismiss()
                        activity.showMarketDisclaimerPopup(person, chat)
                    }
                }
            }
        }

    }

}
