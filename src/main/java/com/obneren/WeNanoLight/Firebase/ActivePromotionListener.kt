/*
 * Sets a business's active promotion from a promotion query. With a match it loads the promotion
 * and its user and hands off to ActivePromotionUserCallback; otherwise it clears the promotion and
 * completes.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Business

internal class ActivePromotionListener(private val helper: FirebaseHelper, val business: Business, val completion: (Business) -> Unit) : OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(snapshot: QuerySnapshot?) {

        if (snapshot != null && !snapshot.isEmpty) {
            // Only the first document is used.
            val doc = snapshot.documents[0]
            helper.getPromoData(doc).let { promo ->
                helper.getPromoUser(promo, ActivePromotionUserCallback(this, promo))
            }
        } else {
            business.activePromotion = null
            completion(business)
        }

    }
}
