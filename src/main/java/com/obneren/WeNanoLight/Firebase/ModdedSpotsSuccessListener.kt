/*
 * Collects the user's spot chat subscriptions from a Firestore query result. Each document yields
 * a `spotAccount` and a `muted` flag, and `helper.getSpot` is called asynchronously for each one.
 * Each resolved spot is wrapped in a `SpotChatSubscription` and appended to the shared list held
 * in `allSubscriptions`. The list is delivered once its size matches the document count.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.SpotChatSubscription
import kotlin.jvm.internal.Ref

internal class ModdedSpotsSuccessListener(
    private val helper: FirebaseHelper,
    private val allSubscriptions: Ref.ObjectRef<Any?>,
    private val completion: (ArrayList<SpotChatSubscription>) -> Unit
) : OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(querySnapshot: QuerySnapshot?) {
        // A null or empty result hands back the shared list at once, without any spot lookups.
        if (querySnapshot == null || querySnapshot.isEmpty) {
            completion(allSubscriptions.element as ArrayList<SpotChatSubscription>)
        } else {
            val documents = querySnapshot.documents
            val iterator = documents.iterator()
            while (iterator.hasNext()) {
                val element = iterator.next()

                // Absent or non-string fields fall back to an empty account and `muted = false`,
                // so the parsing itself never throws.
                val spotAccount = element.get("spotAccount") as? String ?: ""
                val muted = element.get("muted") as? Boolean ?: false

                helper.getSpot(spotAccount) { spot ->
                    if (spot != null) {
                        (allSubscriptions.element as ArrayList<SpotChatSubscription>)
                            .add(SpotChatSubscription(spot, spotAccount, muted))
                        // Lookups can finish in any order, so the size is checked in every
                        // callback. Spots that come back null are not added and do not count
                        // toward the total.
                        if ((allSubscriptions.element as ArrayList<SpotChatSubscription>)
                                .size == querySnapshot.size()
                        ) {
                            completion(allSubscriptions.element as ArrayList<SpotChatSubscription>)
                        }
                    }
                }
            }
        }
    }
}
