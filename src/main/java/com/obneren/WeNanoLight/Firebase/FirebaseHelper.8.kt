package com.obneren.WeNanoLight.Firebase

import android.util.Log
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.messaging.FirebaseMessaging
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.PrivateChat
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotChatSubscription
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.SpotReport
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.WeNanoApp

class FirebaseHelper {

    private var db: FirebaseFirestore = FirebaseFirestore.getInstance()

    /**
     * The passed message is the one mutated and handed back, not a copy. The completion runs at
     * once for business and spot receivers, but only after a database read for a person receiver.
     */
    fun getReceiveImageToSpotMessage(spotMessage: SpotMessage, completion: (SpotMessage) -> Unit) {
        var message = spotMessage
        // Business messages win over the spot check, so a business message to the spot's own
        // account still gets the business icon.
        if (spotMessage.toBusiness) {
            message.receiveImageName = "business-active"
            message.receiveImageType = "drawable"
            completion(message)
        } else if (spotMessage.receiverAccount == spotMessage.spotAccount) {
            if (spotMessage.isCharity) {
                message.receiveImageName = "charity_mapicon"
                message.receiveImageType = "drawable"
            } else {
                message.receiveImageName = "active_spot"
                message.receiveImageType = "drawable"
            }
            completion(message)
        } else {
            // A receiver with no person record falls back to the "jewel" drawable, so the
            // completion is still called once the read succeeds.
            getPersonFromDB(spotMessage.receiverAccount) { person ->
                if (person != null) {
                    message.receiveImageName = person.imageName
                    message.receiveImageType = person.imageType
                    completion(message)
                } else {
                    message.receiveImageName = "jewel"
                    message.receiveImageType = "drawable"
                    completion(message)
                }
            }
        }
    }
    fun addSpotMessageAll(spotMessage: SpotMessage, spotTitle: String) {
        // The message ID is the document ID, so saving the same ID again overwrites the earlier
        // message instead of adding a second one.
        val docRef = db.collection("spotchatMessages").document(spotMessage.ID)
        docRef.set(
            mapOf(
                "messageID" to spotMessage.ID,
                "spotAccount" to spotMessage.spotAccount,
                "accountID" to spotMessage.accountID,
                "toBusiness" to spotMessage.toBusiness,
                "fromTeleport" to spotMessage.fromTeleport,
                "fromLocal" to spotMessage.fromLocal,
                "sender" to spotMessage.sender,
                "senderUserName" to spotMessage.senderUserName,
                "message" to spotMessage.message,
                "includesTransaction" to spotMessage.includesTransation,
                "isMedia" to spotMessage.isMedia,
                "mediaType" to spotMessage.mediaType,
                "mediaID" to spotMessage.mediaID,
                "isMarketItem" to spotMessage.isMarketItem,
                "marketItemID" to spotMessage.marketItemID,
                "isPayoutRequest" to spotMessage.isPayoutRequest,
                "amount" to spotMessage.amount,
                "receiverAccount" to spotMessage.receiverAccount,
                "receiverUserName" to spotMessage.receiverUserName,
                "blockHash" to spotMessage.blockHash,
                "timeSent" to FieldValue.serverTimestamp(),
                "deleted" to spotMessage.deleted,
                "notified" to spotMessage.notified,
                "spotTitle" to spotTitle
            )
        )
    }
    fun addModchatMessageAll(spotMessage: SpotMessage, spotTitle: String) {
        val docRef = db.collection("modchatMessages").document(spotMessage.ID)

        docRef.set(mapOf(
            "messageID" to spotMessage.ID,
            "spotAccount" to spotMessage.spotAccount,
            "accountID" to spotMessage.accountID,
            "toBusiness" to spotMessage.toBusiness,
            "fromTeleport" to spotMessage.fromTeleport,
            "fromLocal" to spotMessage.fromLocal,
            "sender" to spotMessage.sender,
            "senderUserName" to spotMessage.senderUserName,
            "message" to spotMessage.message,
            "includesTransaction" to spotMessage.includesTransation,
            "isMedia" to spotMessage.isMedia,
            "mediaType" to spotMessage.mediaType,
            "mediaID" to spotMessage.mediaID,
            "isMarketItem" to spotMessage.isMarketItem,
            "marketItemID" to spotMessage.marketItemID,
            "isPayoutRequest" to spotMessage.isPayoutRequest,
            "amount" to spotMessage.amount,
            "receiverAccount" to spotMessage.receiverAccount,
            "receiverUserName" to spotMessage.receiverUserName,
            "blockHash" to spotMessage.blockHash,
            "timeSent" to FieldValue.serverTimestamp(),
            "deleted" to spotMessage.deleted,
            "notified" to spotMessage.notified,
            "spotTitle" to spotTitle
        ))
    }
    /**
     * Unlike spot and mod chat messages, private chat documents carry no spotTitle field.
     */
    fun addPrivateChatAll(spotMessage: SpotMessage) {
        val docRef = db.collection("privateChatMessages").document(spotMessage.ID)

        docRef.set(mapOf(
            "messageID" to spotMessage.ID,
            "spotAccount" to spotMessage.spotAccount,
            "accountID" to spotMessage.accountID,
            "toBusiness" to spotMessage.toBusiness,
            "fromTeleport" to spotMessage.fromTeleport,
            "fromLocal" to spotMessage.fromLocal,
            "sender" to spotMessage.sender,
            "senderUserName" to spotMessage.senderUserName,
            "message" to spotMessage.message,
            "includesTransaction" to spotMessage.includesTransation,
            "isMedia" to spotMessage.isMedia,
            "mediaType" to spotMessage.mediaType,
            "mediaID" to spotMessage.mediaID,
            "isMarketItem" to spotMessage.isMarketItem,
            "marketItemID" to spotMessage.marketItemID,
            "isPayoutRequest" to spotMessage.isPayoutRequest,
            "amount" to spotMessage.amount,
            "receiverAccount" to spotMessage.receiverAccount,
            "receiverUserName" to spotMessage.receiverUserName,
            "blockHash" to spotMessage.blockHash,
            "timeSent" to FieldValue.serverTimestamp(),
            "deleted" to spotMessage.deleted,
            "notified" to spotMessage.notified
        ))
    }
    //Gets Private Chats
    fun getPrivateChats(completion: (privateChats: List<PrivateChat>) -> Unit) {
        val user = UserManager.getUser()
        if (user != null) {
            val dbRef = db.collection("people").document(user.accountID)
                .collection("privateChats")
            var privateChats = ArrayList<PrivateChat>()
            dbRef.get()
                .addOnSuccessListener { documents ->
                    for (document in documents) {
                        privateChats.add(document.toObject(PrivateChat::class.java))
                    }
                    completion(privateChats)
                }
        }
    }
    /**
     * The chat document is keyed by the other person's account. The completion gets null when no
     * such document exists.
     */
    fun getPrivateChat(person: Person, completion: (privateChat: PrivateChat?) -> Unit) {
        val user = UserManager.getUser()
        if (user != null) {
            val dbRef = db.collection("people").document(user.accountID)
                .collection("privateChats").document(person.account)
            dbRef.get()
                .addOnSuccessListener { document ->
                    completion(document.toObject(PrivateChat::class.java))
                }
        }
    }
    //Mute Calls
    fun updateMutePrivateChat(person: Person, muted: Boolean) {
        val user = UserManager.getUser()
        if (user != null) {
            val dbRef = db.collection("people").document(user.accountID)
                .collection("privateChats").document(person.account)

            // Firestore update fails on a missing document, so this only changes chats that were
            // already created.
            dbRef.update(mapOf("muted" to muted))
        }
    }
    /**
     * Muting also drops the push topic for this device, so notifications stop even if the database
     * writes fail.
     */
    fun updateMuteSpotChat(spot: Spot, muted: Boolean) {
        if (muted) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(spot.spotAccount)
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic(spot.spotAccount)
        }
        val user = UserManager.getUser()
        if (user != null) {
            val dbRef = db.collection("people").document(user.accountID)
                .collection("spotSubscriptions").document(spot.spotAccount)
            val dbPub: DocumentReference =
                db.collection("spots").document(spot.spotAccount).collection("subscribers")
                    .document(WeNanoApp.sPrefs.deviceID)
            // Every subscriber entry with this account ID is updated, which covers the user's
            // other devices and not just this device's document.
            val query: Query =
                db.collection("spots").document(spot.spotAccount).collection("subscribers")
                    .whereEqualTo("accountID", user.accountID)
            query.get()
                .addOnSuccessListener { documents ->
                    for (document in documents) {
                        document.reference.update(mapOf("muted" to muted))
                    }
                }
            Log.d("SUBSCRIBE DEVICEID:", WeNanoApp.sPrefs.deviceID)
            dbPub.update(mapOf("muted" to muted))
            dbRef.update(mapOf("muted" to muted))
        }
    }
    /**
     * The completion receives message IDs, because each report document is keyed by the reported
     * message's ID.
     */
    fun getReportedMessages(spot: Spot, completion: (reports: ArrayList<String>) -> Unit) {
        val user = UserManager.getUser()
        if (user != null) {
            var reports = ArrayList<String>()
            val query = db.collection("people").document(user.accountID).collection("messageReports")
                .whereEqualTo("spotAccount", spot.spotAccount)
            query.get()
                .addOnSuccessListener { documents ->
                    for (document in documents) {
                        reports.add(document.id)
                    }
                    completion(reports)
                }
        }
    }
    fun addMessageReport(spotMessage: SpotMessage, report: String, moderated: Boolean) {
        val user = UserManager.getUser()
        if (user != null) {
            // One report is kept per user per message. For example, message "m1" and account "a9"
            // give "m1a9", and a repeated report overwrites it.
            val reportID = spotMessage.ID + user.accountID
            val dbRef: DocumentReference =
                db.collection("spots").document(spotMessage.spotAccount).collection("reports")
                    .document(reportID)
            val dbRef2: DocumentReference =
                db.collection("people").document(user.accountID)
                    .collection("messageReports").document(spotMessage.ID)
            // Report times are stored in whole seconds since the epoch, not in milliseconds.
            val timestamp = System.currentTimeMillis() / 1000L
            dbRef2.set(
                mapOf(
                    "spotAccount" to spotMessage.spotAccount,
                    "reportID" to reportID,
                    "accountID" to user.accountID,
                    "messageID" to spotMessage.ID,
                    "report" to report,
                    "reportTime" to timestamp,
                    "moderated" to moderated
                )
            )
            dbRef.set(
                mapOf(
                    "spotAccount" to spotMessage.spotAccount,
                    "reportID" to reportID,
                    "messageID" to spotMessage.ID,
                    "accountID" to user.accountID,
                    "report" to report,
                    "reportTime" to System.currentTimeMillis() / 1000L,
                    "moderated" to moderated
                )
            )
        }
    }
    /**
     * The personal copy lives under the sender's account, not the current user's.
     */
    fun updateMessageReport(spotReport: SpotReport) {
        val dbRef: DocumentReference =
            db.collection("spots").document(spotReport.spotMessage.spotAccount)
                .collection("reports").document(spotReport.reportID)
        val dbRef2: DocumentReference =
            db.collection("people").document(spotReport.spotMessage.sender)
                .collection("messageReports").document(spotReport.spotMessage.ID)
        // Set without merge replaces each document with only these two fields. Any other stored
        // fields are dropped.
        dbRef2.set(
            mapOf(
                "report" to spotReport.reason,
                "moderated" to spotReport.moderated
            )
        )
        dbRef.set(
            mapOf(
                "report" to spotReport.reason,
                "moderated" to spotReport.moderated
            )
        )
    }
    /**
     * The spot's subscriber entry is keyed by this device's ID, so each device counts as its own
     * subscriber.
     */
    fun subscribeToSpothub(spotAccount: String, completion: (success: Boolean) -> Unit) {
        val user = UserManager.getUser()
        if (user != null) {
            val dbPub: DocumentReference =
                db.collection("spots").document(spotAccount).collection("subscribers")
                    .document(WeNanoApp.sPrefs.deviceID)
            val dbRef: DocumentReference =
                db.collection("people").document(user.accountID)
                    .collection("spotSubscriptions").document(spotAccount)
            // The topic subscription happens before and regardless of the database read. The
            // completion only fires if that read succeeds.
            FirebaseMessaging.getInstance().subscribeToTopic(spotAccount)
            dbRef.get()
                .addOnSuccessListener { document ->
                    if (document.exists()) {
                        // An existing subscription keeps its muted flag here, and only a new one
                        // starts unmuted.
                        dbRef.update(mapOf("subscribes" to true))
                    } else {
                        dbRef.set(
                            mapOf(
                                "spotAccount" to spotAccount,
                                "subscribes" to true,
                                "muted" to false
                            )
                        )
                    }
                    // The spot-side entry is rewritten with muted false on every subscribe, even
                    // if the user's own record stays muted.
                    dbPub.set(
                        mapOf(
                            "accountID" to user.accountID,
                            "muted" to false
                        )
                    )
                    completion(true)
                }
        }
    }
    /**
     * The completion is called only after a successful read and never with false.
     */
    fun unsubscribeToSpothub(spotAccount: String, completion: (success: Boolean) -> Unit) {
        val user = UserManager.getUser()
        if (user != null) {
            val dbPub: DocumentReference =
                db.collection("spots").document(spotAccount).collection("subscribers")
                    .document(user.accountID)
            val dbRef: DocumentReference =
                db.collection("people").document(user.accountID)
                    .collection("spotSubscriptions").document(spotAccount)
            FirebaseMessaging.getInstance().unsubscribeFromTopic(spotAccount)
            dbRef.get()
                .addOnSuccessListener { document ->
                    if (document.exists()) {
                        // The user's subscription record is kept with subscribes false instead of
                        // being deleted, so the muted setting survives a later resubscribe.
                        dbRef.update(mapOf("subscribes" to false))
                    }
                    dbPub.delete()
                    completion(true)
                }
        }
    }
    /**
     * Only records with subscribes true are returned. Unsubscribed records stay stored but are
     * skipped here.
     */
    fun getSubscribedSpots(completion: (subscriptions: ArrayList<SpotChatSubscription>) -> Unit) {
        val user = UserManager.getUser()
        if (user != null) {
            var spots = ArrayList<SpotChatSubscription>()
            val query = db.collection("people").document(user.accountID)
                .collection("spotSubscriptions").whereEqualTo("subscribes", true)
            query.get()
                .addOnSuccessListener { documents ->
                    for (document in documents) {
                        spots.add(document.toObject(SpotChatSubscription::class.java))
                    }
                    completion(spots)
                }
        }
    }
    /**
     * Entries come from moddedSpots, filtered on isModerator, but are read into the same
     * subscription type.
     */
    fun getModdedSpots(completion: (subscriptions: ArrayList<SpotChatSubscription>) -> Unit) {
        val user = UserManager.getUser()
        if (user != null) {
            var spots = ArrayList<SpotChatSubscription>()
            val query = db.collection("people").document(user.accountID)
                .collection("moddedSpots").whereEqualTo("isModerator", true)
            query.get()
                .addOnSuccessListener { documents ->
                    for (document in documents) {
                        spots.add(document.toObject(SpotChatSubscription::class.java))
                    }
                    completion(spots)
                }
        }
    }
    fun getSubscribedSpot(
        spotAccount: String,
        completion: (subscription: SpotChatSubscription?) -> Unit
    ) {
        // Firestore rejects an empty document path, so an empty account returns null at once
        // instead of building the reference.
        if (spotAccount.isEmpty()) completion(null)
        else {
            val user = UserManager.getUser()
            if (user != null) {
                val dbRef = db.collection("people").document(user.accountID)
                    .collection("spotSubscriptions").document(spotAccount)
                dbRef.get()
                    .addOnSuccessListener { document ->
                        completion(document.toObject(SpotChatSubscription::class.java))
                    }
            }
        }
    }
}
