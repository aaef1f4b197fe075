/*
 * Handles a Firestore query of businesses. An empty or null result completes at once with the
 * existing list. Otherwise each document becomes a business and goes through a promotion check,
 * and the callbacks of those checks share one counter.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Business
import kotlin.jvm.internal.Ref

internal class ActiveBusinessesListener(private val helper: FirebaseHelper, val completion: (ArrayList<Business>) -> Unit, val allBusinesses: Ref.ObjectRef<ArrayList<Business>>) : OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(snapshot: QuerySnapshot?) {

        snapshot?.let {snapshot ->
            // snapshot of all businesses

            if (snapshot.isEmpty) {

                completion(allBusinesses.element)
            } else {
                val businessCount = snapshot.size()

                // Every callback shares this counter, so whichever result arrives last, the
                // businessCount-th one, triggers completion.
                val businessIterate = Ref.IntRef()
                businessIterate.element = 0

                for (doc in snapshot.documents) {
                    FirebaseHelper.getBusinessFromDB(doc).let { business ->
                        helper.checkForActivePromotion(business, ActiveBusinessCallback(this, businessIterate, businessCount))
                    }
                }
            }
        } ?: run {

            completion(allBusinesses.element)
        }
    }
}
