/*
 * Runs a Firestore query, sending results to the given success listener and failures to a
 * QueryFailureListener that logs under the helper's TAG.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

private suspend fun executeQuery(helper: FirebaseHelper, spotsQuery: Query, onSuccessListener: OnSuccessListener<QuerySnapshot>) {

    spotsQuery.get().addOnSuccessListener(onSuccessListener).addOnFailureListener(QueryFailureListener(helper))
}
