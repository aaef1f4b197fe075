/*
 * Adds each query document's amountDonated to a shared running total, then passes that total and
 * the document count to the completion. A null or empty result passes the total unchanged with a
 * count of 0.
 */
package com.obneren.WeNanoLight.Firebase

import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import kotlin.jvm.internal.Ref

internal class CharityAmountListener(private val totalAmount: Ref.DoubleRef, private val completion: (Double, Int) -> Unit) : OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot?) {
        if (snapshot != null && !snapshot.isEmpty) {
            for (document in snapshot.documents) {
                // A missing field counts as 0.0, so it leaves the sum as it was.
                val amount = document.getDouble("amountDonated") ?: 0.0
                Log.d("GETCHARITY", amount.toString())
                totalAmount.element += amount
            }

            completion(totalAmount.element, snapshot.documents.size)
        } else {
            completion(totalAmount.element, 0)
        }
    }
}
