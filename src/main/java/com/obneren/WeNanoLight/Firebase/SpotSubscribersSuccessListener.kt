/*
 * Turns a query's subscriber documents into spotSubscriber entries, skips the user's own account
 * and hands the list to completion. count and subscribers are Ref holders, so their values outlive
 * this call. completion runs when count reaches the number of documents in the snapshot. An empty
 * or null snapshot calls it right away with the list as it stands.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.spotSubscriber
import kotlin.jvm.internal.Ref

class SpotSubscribersSuccessListener(
    private val count: Ref.IntRef,
    private val user: User,
    private val subscribers: Ref.ObjectRef<java.util.ArrayList<spotSubscriber>>,
    private val completion: (ArrayList<spotSubscriber>) -> Unit
): OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(documents: QuerySnapshot?) {
        if (documents != null && !documents.isEmpty) {
            for (document in documents.documents) {
                // With count starting at 0 and 3 documents, completion runs once, after the third
                // document.
                count.element++
                val deviceId = document["deviceID"] as? String ?: ""
                val accountId = document["accountID"] as? String ?: ""
                val fcmToken = document["fcmToken"] as? String ?: ""
                if (user.accountID != accountId) { // Don't add the user as an recipient no matter what
                    val subscriber = spotSubscriber(deviceId, accountId, fcmToken, true)
                    subscribers.element.add(subscriber)
                }
                if (count.element == documents.size()) {
                    completion(subscribers.element)
                }
            }
        } else {
            // If this spot has no subscribers at all, we will still need to return an empty list
            completion(subscribers.element)
        }
    }

}
