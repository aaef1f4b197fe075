/*
 * Callback for a promotion load: when a non-null promotion arrives it is stored in the shared ref,
 * its promo user is fetched, and once that fetch answers the user is stored, null included, and
 * updateStyle redraws the popup.
 */
package com.obneren.WeNanoLight.maps

import com.google.firebase.firestore.ListenerRegistration
import com.obneren.WeNanoLight.Models.Promotion
import com.obneren.WeNanoLight.Models.PromotionUser
import kotlin.jvm.internal.Ref

////////////////////
/////Aux Classes////
////////////////////
class PromotionLoadCallback(
    private val popup: PromotionPopup,
    private var promotion: Ref.ObjectRef<Promotion>,
    private var promoUser: Ref.ObjectRef<PromotionUser>,
    private val updateStyle: PromotionStyleUpdater
) : (Promotion?, ListenerRegistration?) -> Unit {
    
    override fun invoke(p1: Promotion?, p2: ListenerRegistration?) {
        // A null promotion leaves the refs and the style untouched.
        p1?.let{
            promotion.element = it
            popup.firebaseHelper.getPromoUser(promotion.element){user: PromotionUser? ->
                promoUser.element = user
                updateStyle()
            }
        }
    }
}
