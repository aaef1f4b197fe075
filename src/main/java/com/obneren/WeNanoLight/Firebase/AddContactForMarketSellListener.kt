package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import com.obneren.WeNanoLight.Models.User

/**
 * Runs once the seller is saved as the buyer's contact: saves the buyer as the seller's contact,
 * also mutual, and reports that second write to completion.
 */
internal class AddContactForMarketSellListener(
        val sellerContact: DocumentReference,
        val userAccount: User,
        val completion: (Boolean) -> Unit
) : OnSuccessListener<Void> {
    override fun onSuccess(aVoid: Void?) {
        this.sellerContact.set(mapOf(
                "account" to this.userAccount.accountID,
                "mutual" to true,
                "recentTransaction" to 0.0
        ))
                .addOnSuccessListener(UpdateMarketItemSuccessListener(this.completion))
                .addOnFailureListener(UpdateMarketItemFailureListener(this.completion))
    }
}
