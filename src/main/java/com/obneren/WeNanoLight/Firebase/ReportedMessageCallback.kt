/*
 * Resolves one report document into a SpotReport in two steps: the looked-up message arrives here,
 * then the reporting account's Person is fetched through the inner PersonCallback. Each document
 * is counted by markDone, here when its message is missing or in PersonCallback otherwise. The
 * call that reaches the document count passes the listener's report list to its completion.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.SpotReport

class ReportedMessageCallback (val listener: ReportedMessagesSuccessListener, val accountID: String, val reportID: String, val report: String,
                               val timeOfReport: Double, val moderated: Boolean, val documents: QuerySnapshot):
    (SpotMessage?)->Unit {
    override fun invoke(message: SpotMessage?) {
        if (message != null) {
            listener.helper.getPersonFromDB(accountID, PersonCallback(message))
        } else if (markDone(documents)) {
            listener.completion(listener.reports.element)
        }
    }

    companion object {
        /**
         * Keyed by snapshot identity, so concurrent queries keep separate counts.
         */
        private val processed = java.util.IdentityHashMap<QuerySnapshot, Int>()

        private fun markDone(documents: QuerySnapshot): Boolean = synchronized(processed) {
            val count = (processed[documents] ?: 0) + 1
            // With 2 documents, the first call stores 1 and returns false; the second reaches 2,
            // removes the entry and returns true.
            if (count == documents.documents.size) {
                processed.remove(documents)
                true
            } else {
                processed[documents] = count
                false
            }
        }
    }

    inner class PersonCallback(val spotMessage: SpotMessage): (Person?)->Unit {
        override fun invoke(person: Person?) {
            if (person != null) {
                listener.reports.element.add(SpotReport(reportID, listener.spot, spotMessage, person, timeOfReport, report, moderated))
            }
            // Completes once every document has been handled
            if (markDone(documents)) {
                listener.completion(listener.reports.element)
            }
        }
    }
}
