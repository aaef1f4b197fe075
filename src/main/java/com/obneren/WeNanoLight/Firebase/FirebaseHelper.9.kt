package com.obneren.WeNanoLight.Firebase

import android.util.Log
import com.google.android.libraries.maps.model.LatLng
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.google.gson.JsonPrimitive
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.SpotReport
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.Models.VerificationRequest
import com.obneren.WeNanoLight.Models.spotSubscriber
import com.obneren.WeNanoLight.WeNanoApp
import java.util.UUID

class FirebaseHelper {

    /**
     * Must be assigned before any method runs, or the first access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var db: FirebaseFirestore

    // Spot Subscribers
    fun getSubscribers(spot: Spot, completion: (ArrayList<spotSubscriber>) -> Unit) {
        // Without a user this returns before any query and the completion never runs; the same
        // holds in the other methods that check UserManager.user.
        val user = UserManager.user ?: return

        val subscribers = ArrayList<spotSubscriber>()
        val collection = db.collection("spots").document(spot.spotAccount).collection("subscribers")
            .whereEqualTo("subscribes", true)
        // Completion runs only on success; a failed read never calls it, like the other reads here
        // except requestPayoutVerification.
        collection.get().addOnSuccessListener { documents ->
            for (document in documents) {
                val subscriber = document.toObject(spotSubscriber::class.java)
                // Leaves out the current user's own device; the test is a substring match on the
                // document id.
                if (!document.reference.id.contains(user.deviceID)) {
                    subscribers.add(subscriber)
                }
            }
            completion(subscribers)
        }
    }

    fun getSubscriber(spot: Spot, person: Person, completion: (spotSubscriber?) -> Unit) {
        val collection = db.collection("spots").document(spot.spotAccount).collection("subscribers")
            .whereEqualTo("accountID", person.account)
            .limit(1)
        collection.get().addOnSuccessListener { documents ->
            for (document in documents) {
                val subscriber = document.toObject(spotSubscriber::class.java)
                // With limit(1) this runs at most once; with no match it never runs, so callers
                // get no null.
                completion(subscriber)
            }
        }
    }

    // Spot Moderators
    fun getModerators(
        spot: Spot,
        spotMessage: SpotMessage?,
        completion: (ArrayList<String>) -> Unit
    ) {
        val collection = db.collection("spots").document(spot.spotAccount).collection("moderators")
        val moderatorAccounts = ArrayList<String>()
        collection.get().addOnSuccessListener { documents ->
            for (document in documents) {
                // Reading the moderator list also stamps each moderator document, merged so
                // accountID stays; a null spotMessage writes a null timestamp.
                document.reference.set(mapOf("latestMessageTimestamp" to spotMessage?.timestamp), SetOptions.merge())
                val moderatorAccount = document["accountID"].toString()
                moderatorAccounts.add(moderatorAccount)
            }
            completion(moderatorAccounts)
        }
    }

    fun addModerator(spot: Spot, person: Person) {
        // Sets the Person as a moderator in a Spot
        val spotModeratorRef = db.collection("spots").document(spot.spotAccount).collection("moderators").document(person.account)
        val personModerationRef = db.collection("people").document(person.account).collection("moddedSpots").document(spot.spotAccount)
        spotModeratorRef.set(mapOf("accountID" to person.account))
        personModerationRef.get().addOnSuccessListener {
            // update fails in Firestore when the document does not exist, so the moddedSpots entry
            // for this spot must already be there for the flag and the last-action time to change.
            personModerationRef.update(mapOf("isModerator" to true))
            // Seconds as a Double, e.g. 1500 ms gives 1.5.
            spot.setLastAction(System.currentTimeMillis() / 1000.0)
        }
    }

    fun removeModerator(spot: Spot, person: Person) {
        // Unmarks a Person as moderator in a Spot
        val personModerationRef = db.collection("people").document(person.account).collection("moddedSpots").document(spot.spotAccount)
        val moderatorRef = db.collection("spots").document(spot.spotAccount).collection("moderators").document(person.account)
        // The delete and the update are sent independently, with no ordering between them.
        moderatorRef.delete()
        personModerationRef.update(mapOf("isModerator" to false))
    }

    fun isModerator(spot: Spot, person: Person, completion: (Boolean) -> Unit) {
        // Checks if the person is a moderator of a Spot
        val collection = db.collection("spots").document(spot.spotAccount).collection("moderators").document(person.account)
        collection.get().addOnSuccessListener { document ->
            if (!document.exists()) {
                completion(false)
            } else {
                completion(true)
            }
        }
    }

    // Banned users
    fun banUser(spot: Spot, subscriber: spotSubscriber) {
        val spotBannedUsersRef = db.collection("spots").document(spot.spotAccount).collection("bannedUsers").document(subscriber.deviceID)
        spotBannedUsersRef.set(mapOf(
            "deviceID" to subscriber.deviceID,
            "accountID" to subscriber.accountID
        ))
    }

    fun unbanUser(spot: Spot, subscriber: spotSubscriber) {
        val spotBannedUsersRef = db.collection("spots").document(spot.spotAccount).collection("bannedUsers").document(subscriber.deviceID)
        spotBannedUsersRef.delete()
    }

    fun isbanned(spot: Spot, subscriber: spotSubscriber, completion: (Boolean) -> Unit) {
        val spotBannedUsersRef = db.collection("spots").document(spot.spotAccount).collection("bannedUsers").document(subscriber.deviceID)
        val spotBannedAccountsRef = db.collection("spots").document(spot.spotAccount).collection("bannedUsers")
            .whereEqualTo("accountID", subscriber.accountID)
        // A device ban is checked by document id first; only if it is absent is any document with
        // the same accountID looked up.
        spotBannedUsersRef.get().addOnSuccessListener { document ->
            if (!document.exists()) {
                // The device is not banned, so check whether the account is
                spotBannedAccountsRef.get().addOnSuccessListener { bannedAccountDocuments ->
                    completion(!bannedAccountDocuments.isEmpty)
                }
            } else {
                completion(true)
            }
        }
    }

    fun listenForBans(spot: Spot, completion: (ArrayList<String>, ArrayList<String>, ListenerRegistration?) -> Unit) {
        val ref = db.collection("spots").document(spot.spotAccount).collection("bannedUsers")
        var listener: ListenerRegistration? = null
        var bannedAliases: ArrayList<String>
        var bannedAccounts: ArrayList<String>
        // Both lists are rebuilt on every snapshot, so each call carries the full banned set
        // rather than the changes.
        listener = ref.addSnapshotListener { snapshots, e ->
            bannedAliases = ArrayList()
            bannedAccounts = ArrayList()
            // On an error the completion still runs, with empty lists.
            if (e != null) {
                Log.d(TAG,"-------> Listening to banned users failed: $e")
            } else {
                snapshots!!.forEach {
                    // Document ids in bannedUsers are the banned deviceIDs set by banUser.
                    val currentAlias = it.id
                    val currentAccount = it["accountID"].toString()
                    bannedAccounts.add(currentAccount)
                    bannedAliases.add(currentAlias)
                }
            }
            // The registration is handed back so the caller can stop listening.
            completion(bannedAccounts, bannedAliases, listener)
        }
    }

    fun getAllSubscribers(spot: Spot, completion: (ArrayList<Person>) -> Unit) {
        val user = UserManager.user ?: return

        val subscribers = ArrayList<Person>()
        var txCount = 0
        val collection = db.collection("spots").document(spot.spotAccount).collection("subscribers")
            .whereEqualTo("subscribes", true)
        collection.get().addOnSuccessListener { documents ->
            txCount = documents.size()
            for (document in documents) {
                val subscriber = Person("", document["accountID"].toString())
                // Every Person here gets the total number of matched documents as its count, not a
                // position: with 3 subscriber documents each one gets 3.
                getUserDataFromAccountID(accountID = document["accountID"].toString()) { userData ->
                    val amIBanned = userData["bans"].asJsonArray.contains(JsonPrimitive(user.accountID))
                    subscriber.setTransactionCount(txCount)
                    Log.d(TAG, "${document["accountID"]} - PersonTxCount: ${subscriber.transactionCount}")
                    if(!amIBanned) { // Only subscribers that have not banned me
                        subscribers.add(subscriber)
                    }
                }
            }
            // The sort and completion run right after the loop that starts the per-account
            // lookups, so the list holds only subscribers whose lookup callback has already run by
            // then.
            subscribers.sortWith(compareBy({it.transactionCount}))
            completion(subscribers)
        }
    }

    fun getAllBannedUsers(spot: Spot, completion: (ArrayList<Person>) -> Unit) {
        val collection = db.collection("spots").document(spot.spotAccount).collection("bannedUsers")
        val subscribers = ArrayList<Person>()
        var txCount = 0
        collection.get().addOnSuccessListener { documents ->
            for (document in documents) {
                val account = document["accountID"].toString()
                // bannedUsers is keyed by deviceID, so one account banned on several devices shows
                // up once per device; only its first document is kept.
                val duplicate = subscribers.any { it.account == account }
                if(!duplicate) { // Only if not duplicate
                    val person = Person("", account)
                    person.setTransactionCount(txCount)
                    subscribers.add(person)
                }
                // The counter also advances on skipped duplicates, so indices can jump: accounts
                // A, A, B give A index 0 and B index 2.
                txCount += 1
            }
            completion(subscribers)
        }
    }

    fun getAllModerators(spot: Spot, completion: (ArrayList<Person>) -> Unit) {
        if (UserManager.user != null) {
            val collection = db.collection("spots").document(spot.spotAccount).collection("moderators")
            val moderators = ArrayList<Person>()
            var moderatorCount = 0
            collection.get().addOnSuccessListener { documents ->
                for (document in documents) {
                    val person = Person(document["alias"].toString(), document["accountID"].toString())
                    // Same as for verification requests: the count is the position in the list.
                    person.setTransactionCount(moderatorCount)
                    moderators.add(person)
                    moderatorCount += 1
                }
                completion(moderators)
            }
        }
    }

    // Reported Messages
    fun getAllReportedMessages(spot: Spot, completion: (ArrayList<SpotReport>) -> Unit) {
        val allReports = ArrayList<SpotReport>()
        val reportedMessagesRef = db.collection("spots").document(spot.spotAccount).collection("reports")
        reportedMessagesRef.get().addOnSuccessListener { documents ->
            for (document in documents) {
                val report = SpotReport(
                    spot.spotId, document["messageTimestamp"].toString(), document["deviceID"].toString(), document["accountID"].toString(),
                    document["alias"].toString(), document["text"].toString(), document["title"].toString(), document["details"].toString())
                allReports.add(report)
            }
            completion(allReports)
        }
    }

    // Payout verification
    fun requestPayoutVerification(spot: Spot, location: LatLng, includesContent: Boolean, contentID: String, isFallback: Boolean, completion: (Boolean) -> Unit) {
        val user = UserManager.user ?: return

        // A fresh id on every request, so a resent request never reuses the old id.
        val verificationID = UUID.randomUUID().toString()
        // The request is keyed by accountID, so one account has at most one request per spot, and
        // a new request replaces the old one in full.
        val verificationRef = db.collection("spots").document(spot.spotAccount).collection("verificationRequest").document(user.accountID)
        verificationRef.set(mapOf(
            "verificationID" to verificationID,
            "spotAccount" to spot.spotAccount,
            "deviceID" to WeNanoApp.sPrefs.deviceID,
            "accountID" to user.accountID,
            "fcmToken" to user.FCMToken,
            "latitude" to location.latitude,
            "longitude" to location.longitude,
            "timeOfRequest" to (System.currentTimeMillis() / 1000.0),
            "includesContent" to includesContent,
            "contentID" to contentID,
            "isFallback" to isFallback
        )).addOnSuccessListener {
            completion(true)
        }.addOnFailureListener {
            Log.d(TAG, "Failed to request payout verification")
            // The only method here that reports failure to its caller.
            completion(false)
        }
    }

    fun checkForVerificationRequest(spot: Spot, completion: (Boolean) -> Unit) {
        val user = UserManager.user ?: return

        val verificationRef = db.collection("spots").document(spot.spotAccount)
            .collection("verificationRequest").whereEqualTo("deviceID", user.deviceID)

        verificationRef.get().addOnSuccessListener { documents ->
            completion(!documents.isEmpty)
        }
    }

    // Verification and payout
    fun getAllVerificationRequests(spot: Spot, completion: (ArrayList<Person>) -> Unit) {
        if (UserManager.user != null) {
            val collection = db.collection("spots").document(spot.spotAccount).collection("verificationRequest")
            val verificationRequests = ArrayList<Person>()
            var requestCount = 0
            collection.get().addOnSuccessListener { documents ->
                for (document in documents) {
                    val verificationRequest = Person(document["alias"].toString(), document["accountID"].toString())
                    // transactionCount holds the list position here: 0, 1, 2 in document order.
                    verificationRequest.setTransactionCount(requestCount)
                    verificationRequests.add(verificationRequest)
                    requestCount += 1
                }
                completion(verificationRequests)
            }
        }
    }

    // Verification and payout
    fun getAllPayoutVerifications(spot: Spot, completion: (ArrayList<Person>) -> Unit) {
        if (UserManager.user != null) {
            val collection = db.collection("spots").document(spot.spotAccount).collection("verifiedForPayout")
            val verifications = ArrayList<Person>()
            var verificationCount = 0
            collection.get().addOnSuccessListener { documents ->
                for (document in documents) {
                    val verification = Person(document["alias"].toString(), document["accountID"].toString())
                    verification.setTransactionCount(verificationCount)
                    verifications.add(verification)
                    verificationCount += 1
                }
                completion(verifications)
            }
        }
    }

    fun getPayoutVerificationRequests(
        spot: Spot,
        completion: (ArrayList<VerificationRequest>) -> Unit
    ) {
        val verificationRequests = ArrayList<VerificationRequest>()
        val collection = db.collection("spots").document(spot.spotAccount).collection("verificationRequest")
        collection.get().addOnSuccessListener { documents ->
            for (document in documents) {
                val verificationRequest = document.toObject(VerificationRequest::class.java)
                verificationRequests.add(verificationRequest)
            }
            completion(verificationRequests)
        }
    }

    fun getPendingPayoutRequests(
        spot: Spot,
        completion: (ArrayList<VerificationRequest>) -> Unit
    ) {
        val verificationRequests = ArrayList<VerificationRequest>()
        val collection = db.collection("spots").document(spot.spotAccount)
            .collection("verificationRequest")
            .whereEqualTo("includesContent", true)
        collection.get().addOnSuccessListener { documents ->
            for (document in documents) {
                val verificationRequest = document.toObject(VerificationRequest::class.java)
                verificationRequests.add(verificationRequest)
            }
            completion(verificationRequests)
        }
    }

    fun getPayoutVerificationRequest(person: Person, spot: Spot, completion: (VerificationRequest?) -> Unit) {
        val payoutRequestRef = db.collection("spots").document(spot.spotAccount).collection("verificationRequest").document(person.account)
        payoutRequestRef.get().addOnSuccessListener { document ->
            val payoutRequest = document.toObject(VerificationRequest::class.java)
            completion(payoutRequest)
        }
    }

    fun deletePayoutVerificationRequest(spot: Spot, person: Person) {

        val requestRef = db.collection("spots").document(spot.spotAccount)
            .collection("verificationRequest").document(person.account)
        requestRef.delete()
    }

    fun checkPayoutVerification(spot: Spot, person: Person, completion: (Boolean) -> Unit) {
        val verificationRef = db.collection("spots").document(spot.spotAccount)
            .collection("verifiedForPayout").document(person.account)

        verificationRef.get().addOnSuccessListener { document ->
            completion(document.exists())
        }
    }

}
