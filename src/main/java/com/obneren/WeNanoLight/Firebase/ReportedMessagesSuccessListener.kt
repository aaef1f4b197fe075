/*
 * Reads each report document of a spot's report query and starts a lookup of the reported message.
 * The report fields go to a ReportedMessageCallback, which builds the final SpotReport list.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotReport

import kotlin.jvm.internal.Ref

class ReportedMessagesSuccessListener(val helper: FirebaseHelper, val spot: Spot, val reports: Ref.ObjectRef<ArrayList<SpotReport>>,
                                      val completion: (ArrayList<SpotReport>)->Unit): OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(documents: QuerySnapshot?) {
        if (documents != null && !documents.isEmpty) {
            for (doc in documents!!.documents) {
                // Missing or mistyped fields fall back to empty strings, 0.0 or false instead of
                // failing.
                val messageID = doc.get("messageID") as? String ?: ""
                val report = doc.get("report") as? String ?: ""
                // A stored number may be integral or floating, so any Number is widened to Double.
                val reportTime = (doc.get("reportTime") as? Number)?.toDouble() ?: 0.0
                val reportID = doc.get("reportID") as? String ?: ""
                val accountID = doc.get("accountID") as? String ?: ""
                val moderated = doc.get("moderated") as? Boolean ?: false

                helper.getSpecificSpotMessages(spot, messageID, ReportedMessageCallback(this, accountID, reportID, report, reportTime, moderated, documents))
            }
        } else {
            // A null or empty result completes with the list as it stands, not with null.
            completion(reports.element)
        }
    }
}
