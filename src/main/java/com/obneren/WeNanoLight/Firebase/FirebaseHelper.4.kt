package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.obneren.WeNanoLight.Helpers.PendingBlock
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.ListenerManager
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.Transaction
import com.obneren.WeNanoLight.Models.UserManager

class FirebaseHelper {

    private var db: FirebaseFirestore = FirebaseFirestore.getInstance()
    private val activityRef: CollectionReference = db.collection("activities")

    constructor()

    fun checkVerified(androidID: String, completion:(Boolean)->Unit) {
        var deviceRef = db.collection("verifiedDevices").document(androidID)
        // completion runs only when the read succeeds; on failure no result is delivered.
        deviceRef.get().addOnSuccessListener(CheckVerifiedListener(completion))
    }

    fun checkSuspended(androidID: String, completion:(Boolean)->Unit) {
        var deviceRef = db.collection("suspendedDevices").document(androidID)
        deviceRef.get().addOnSuccessListener(CheckSuspendedListener(completion))
    }

    fun getAllActivities(accountID: String, completion:(ArrayList<Activity>)->Unit) {
        val activitiesArray = ArrayList<Activity>()

        // An equality filter plus orderBy on a different field needs a composite index in
        // Firestore. Results come newest first.
        var activitiesRef = activityRef.whereEqualTo("account", accountID).orderBy("timeSent", Query.Direction.DESCENDING)
        activitiesRef.get().addOnSuccessListener(GetAllActivitiesListener(this, completion, activitiesArray))
    }

    fun getContactActivities(person: Person, completion:(ArrayList<Activity>)->Unit) {
        // With no signed-in user, nothing is queried and completion never runs.
        UserManager.user?.let {
            val activitiesArray = ArrayList<Activity>()

            var activitiesRef = activityRef.whereEqualTo("account", it.accountID).orderBy("timeSent", Query.Direction.DESCENDING)
            // A snapshot listener fires again on every change to the query, not just once, and its
            // registration is not kept here.
            activitiesRef.addSnapshotListener(GetContactActivitiesListener(this, activitiesArray, completion, person))
        }
    }

    fun listenToActivities(completion:(ArrayList<Activity>, ListenerRegistration?)->Unit) {
        UserManager.user?.let {
            var listener: ListenerRegistration? = null
            val activitiesArray = ArrayList<Activity>()

            var activitiesRef = activityRef.whereEqualTo("account", it.accountID).orderBy("timeSent", Query.Direction.DESCENDING)
            // The registration is read lazily, so the listener sees it once it has been assigned
            listener = activitiesRef.addSnapshotListener(ListenToActivitiesListener(this, activitiesArray, completion) { listener })
        }
    }

    fun getImageToActivity(activity: Activity, completion: (Activity) -> Unit) {
        // With no signed-in user, completion is never called.
        UserManager.user?.let {
            // Lower-cased first, so matching the type is case-insensitive. Spot and business or
            // promotion types get a fixed drawable and complete at once; other types need a person
            // lookup.
            when (activity.type.toLowerCase()) {
                "spot" -> {
                    activity.let {
                        it.imageType = "drawable"
                        it.imageName = "active_spot"
                    }
                    completion(activity)
                }
                "business", "promotion" -> {
                    activity.let {
                        it.imageType = "drawable"
                        it.imageName = "business_active"
                    }
                    completion(activity)
                }
                else -> {
                    // The receiver check runs first, so an activity where the user is both sender
                    // and receiver shows the sender's picture.
                    if (activity.receiver == it.accountID) {
                        FirebaseHelper().getPersonFromDB(activity.sender, GetImageToActivityReceiverCallback(activity, completion))
                    }
                    else if (activity.sender == it.accountID) {
                        FirebaseHelper().getPersonFromDB(activity.receiver, GetImageToActivitySenderCallback(activity, completion))
                    }
                    else {
                        // Neither side is the current user, so no person is fetched.
                        activity.let {
                            it.imageType = "drawable"
                            it.imageName = "alien"
                        }
                        completion(activity)
                    }
                }
            }
        }
    }



    fun getActivity(activityDoc: DocumentSnapshot): Activity {
        // Each field falls back to "", 0.0 or false when it is missing or has another type, so a
        // malformed document still yields an Activity rather than throwing.
        val ID = activityDoc.get("ID") as? String ?: ""
        val requestID = activityDoc.get("requestID") as? String
        val account = activityDoc.get("account") as? String ?: ""
        val type = activityDoc.get("type") as? String ?: ""
        val sender = activityDoc.get("sender") as? String ?: ""
        val receiver = activityDoc.get("receiver") as? String ?: ""
        val title = activityDoc.get("title") as? String ?: ""
        val message = activityDoc.get("message") as? String ?: ""
        val amount = activityDoc.get("amount") as? String ?: ""
        // Firestore may hand back a stored number as Long or Double, so it is cast to Number and
        // converted, and either form reads as a Double.
        val timeSent = (activityDoc.get("timeSent") as? Number)?.toDouble() ?: 0.0
        val notified = activityDoc.get("notified") as? Boolean ?: false
        val deleted = activityDoc.get("deleted") as? Boolean ?: false
        val displayBanner = activityDoc.get("displayBanner") as? Boolean ?: false
        val bannerTitle = activityDoc.get("bannerTitle") as? String ?: ""

        return Activity(ID, "", account, type, sender, receiver, title, message, amount, timeSent, notified, deleted, displayBanner, bannerTitle, "", "")
    }

    fun createReceiveActivityFromTransaction(transaction: Transaction): Activity {
        // Falls back to the raw sender account when no nickname was stored.
        var senderNickname = if(transaction.senderNickName == "") transaction.sender else transaction.senderNickName

        // The ID joins block hash and receiver, so the same block for the same receiver always
        // maps to one document, and writing it again overwrites instead of duplicating.
        val activity = Activity(transaction.blockhash+transaction.receiver, "", transaction.receiver, transaction.category, transaction.sender, transaction.receiver, "", transaction.note, "+"+round(transaction.amount, 4)+" Nano", transaction.time, false, false, false, "", "", "")

        // "send" and "receive" produce the same title and banner text; any other subType leaves
        // both as "".
        if (transaction.subType == "send") {
            if (transaction.category == "business") {
                activity.title = senderNickname + " sent you a tip"
                activity.bannerTitle = "Received "+round(transaction.amount, 4)+" Nano from "+ senderNickname
            }
                else if (transaction.category == "promotion") {
                activity.title = senderNickname +" bought into your Promo"
                activity.bannerTitle = "Received "+round(transaction.amount, 4)+" Nano from "+ senderNickname
            }
                else {
                activity.title = "Received from "+senderNickname
                activity.bannerTitle = "Received "+round(transaction.amount, 4)+" Nano from "+ senderNickname
            }
        }
        else if (transaction.subType == "receive") {
            if (transaction.category == "business") {
                activity.title = senderNickname + " sent you a tip"
                activity.bannerTitle = "Received "+round(transaction.amount, 4)+" Nano from "+ senderNickname
            }
            else if (transaction.category == "promotion") {
                activity.title = senderNickname +" bought into your Promo"
                activity.bannerTitle =  "Received "+round(transaction.amount, 4)+" Nano from "+ senderNickname
            }
            else {
                activity.title = "Received from "+senderNickname
                activity.bannerTitle = "Received "+round(transaction.amount, 4)+" Nano from "+ senderNickname
            }
        }
        return activity
    }

    fun addActivityToDB(activity: Activity) {
        val activityMap = mapOf(
            "ID" to activity.ID,
            "requestID" to activity.requestID,
            "account" to activity.userAccount,
            "type" to activity.type,
            "sender" to activity.sender,
            "receiver" to activity.receiver,
            "title" to activity.title,
            "message" to activity.message,
            "amount" to activity.amount,
            "timeSent" to activity.timeSent,
            "notified" to activity.notified,
            "deleted" to activity.deleted,
            "displayBanner" to activity.displayBanner,
            "bannerTitle" to activity.bannerTitle
        )

        // set replaces the whole document under the activity ID, creating it when absent.
        activityRef.document(activity.ID).set(activityMap)
    }

    fun updateActivityToDB(activity: Activity) {

        val activityMap = mapOf(
            "requestID" to activity.requestID,
            "sender" to activity.sender,
            "receiver" to activity.receiver,
            "title" to activity.title,
            "message" to activity.message,
            "amount" to activity.amount,
            "timeSent" to activity.timeSent,
            "notified" to activity.notified,
            "deleted" to activity.deleted,
            "displayBanner" to activity.displayBanner,
            "bannerTitle" to activity.bannerTitle
        )

        // update changes only these fields, leaving ID, account and type as stored, and fails if
        // the document does not exist yet.
        activityRef.document(activity.ID).update(activityMap)
    }

    fun getTransaction(blockHash: String, completion: (Transaction?) -> Unit) {
        val transactionRef = db.collection("transactions").document(blockHash)

        // A missing document gives null; only the success listener is attached, so a failed read
        // never reaches completion.
        transactionRef.get().addOnSuccessListener { transactionDoc ->
            if (transactionDoc != null && transactionDoc.exists()) {
                completion(getTransactionData(transactionDoc))
            } else {
                completion(null)
            }
        }
    }

    fun getTransactionData(transactionDoc: DocumentSnapshot): Transaction {
        val userAccount = transactionDoc.get("userAccount") as? String ?: ""
        val blockHash = transactionDoc.get("blockHash") as? String ?: ""
        val confirmed = transactionDoc.get("confirmed") as? Boolean ?: false
        val inApp = transactionDoc.get("inApp") as? Boolean ?: false
        val sender = transactionDoc.get("sender") as? String ?: ""
        val receiver = transactionDoc.get("receiver") as? String ?: ""
        val senderNickName = transactionDoc.get("senderNickName") as? String ?: ""
        val receiverNickName = transactionDoc.get("receiverNickName") as? String ?: ""
        val amount = (transactionDoc.get("amount") as? Number)?.toDouble() ?: 0.0
        // Unlike the other text fields, a missing note defaults to a single space, not "".
        val note = transactionDoc.get("note") as? String ?: " "
        val time = (transactionDoc.get("time") as? Number)?.toDouble() ?: 0.0
        val requestID = transactionDoc.get("requestID") as? String ?: ""
        val subType = transactionDoc.get("subType") as? String ?: ""
        val category = transactionDoc.get("category") as? String ?: ""
        val notifyUser = transactionDoc.get("notifyUser") as? Boolean ?: false

        return Transaction(userAccount, blockHash, confirmed, inApp, sender, receiver, senderNickName, receiverNickName, amount, note, time, requestID, subType, category, notifyUser)

    }

    fun addTransactionToDB(transaction: Transaction) {
        val transactionRef = db.collection("transactions")

        val transactionMap = mapOf(
            "userAccount" to transaction.userAccount,
            "blockHash" to transaction.blockhash,
            "confirmed" to transaction.confirmed,
            "inApp" to transaction.inApp,
            "sender" to transaction.sender,
            "receiver" to transaction.receiver,
            "senderNickName" to transaction.senderNickName,
            "receiverNickName" to transaction.receiverNickName,
            "amount" to transaction.amount,
            "note" to transaction.note,
            "time" to transaction.time,
            "requestID" to transaction.requestID,
            "subType" to transaction.subType,
            "category" to transaction.category,
            "notifyUser" to transaction.notifyUser
        )

        transactionRef.document(transaction.blockhash).set(transactionMap)
    }

    fun updateTransaction(transaction: Transaction) {
        val transactionRef = db.collection("transactions")

        val transactionMap = mapOf(
            "userAccount" to transaction.userAccount,
            "blockHash" to transaction.blockhash,
            "confirmed" to transaction.confirmed,
            "inApp" to transaction.inApp,
            "sender" to transaction.sender,
            "receiver" to transaction.receiver,
            "senderNickName" to transaction.senderNickName,
            "receiverNickName" to transaction.receiverNickName,
            "amount" to transaction.amount,
            "note" to transaction.note,
            "time" to transaction.time,
            "requestID" to transaction.requestID,
            "subType" to transaction.subType,
            "category" to transaction.category,
            "notifyUser" to transaction.notifyUser
        )

        // Writes the full map with set, like addTransactionToDB, so the document is created when
        // missing and every field is replaced.
        transactionRef.document(transaction.blockhash).set(transactionMap)
    }

    fun listenToPendingBlocks(completion: (ArrayList<PendingBlock>) -> Unit) {
        UserManager.user?.let {
            val userAccount = it.accountID
            val pendingBlocksArray = ArrayList<PendingBlock>()

            // Only blocks sent to the current account are matched.
            val pendingBlocksRef = db.collection("pendingBlocks").whereEqualTo("receiveAccount", userAccount).whereEqualTo("subType", "send")

            // Assigning replaces any registration already held in pendingListener.
            ListenerManager.listener.pendingListener = pendingBlocksRef.addSnapshotListener(ListenToPendingBlocksListener(this, completion, pendingBlocksArray))
        }
    }

}
