/*
 * Adds the messageID of each report document from a query to the list held in reports and passes
 * that list to completion. completion runs once per success, whether the snapshot is null, empty
 * or full.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import kotlin.jvm.internal.Ref

class ReportedMessageIdsSuccessListener (var reports: Ref.ObjectRef<ArrayList<String>>, var completion: (ArrayList<String>)->Unit): OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(querySnapshot: QuerySnapshot?) {
        if (querySnapshot != null) {
            if (!querySnapshot.isEmpty) {
                for (doc in querySnapshot.documents) {
                    // A document without a string messageID adds an empty string.
                    var messageID =  doc.get("messageID") as? String ?: ""
                    reports.element.add(messageID)
                }
                completion(reports.element)
            } else {
                completion(reports.element)
            }
        } else {
            completion(reports.element)
        }
    }

}
