/*
 * Turns each document of a donor query into a Donor built from its accountID, username and
 * amountDonated fields, appends it to the caller's list and hands that same list to the
 * completion. A null or empty result hands the list back as it was.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Donor

internal class DonorsListener<TResult>(private val donors: ArrayList<Donor>, private val completion: (ArrayList<Donor>) -> Unit) : OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot?) {
        if (snapshot != null && !snapshot.isEmpty) {
            for (document in snapshot.documents) {
                val accountID = document.getString("accountID") ?: ""
                val username = document.getString("username") ?: ""
                // Missing fields fall back to an empty string or 0.0, so every document still
                // yields a Donor.
                val amountDonated = document.getDouble("amountDonated") ?: 0.0
                val donor = Donor(accountID, username, amountDonated)
                donors.add(donor)
            }

            completion(donors)
        } else {
            // resultSet is empty or null
            completion(donors)
        }
    }
}
