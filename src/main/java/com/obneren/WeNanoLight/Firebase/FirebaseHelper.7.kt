package com.obneren.WeNanoLight.Firebase

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.UserManager
import java.util.ArrayList

class FirebaseHelper {
    private var db: FirebaseFirestore = FirebaseFirestore.getInstance()

    /**
     * Only the listed fields change; sender, timeSent and media fields keep their stored values.
     * Firestore update fails if the mod chat message document does not exist.
     */
    fun updatemodChatMessage(spotMessage: SpotMessage){
        var sfDocRef = db.collection("spots").document(spotMessage.spotAccount).collection("modchatMessages").document(spotMessage.ID)
        sfDocRef.update(mapOf(
            "message" to spotMessage.message,
            "includesTransaction" to spotMessage.includesTransation,
            "amount" to spotMessage.amount,
            "blockHash" to spotMessage.blockHash,
            "receiverAccount" to spotMessage.receiverAccount,
            "receiverUserName" to spotMessage.receiverUserName,
            "deleted" to spotMessage.deleted,
            "notified" to spotMessage.notified,
        ))
    }

    /**
     * The message goes into the current user's own copy of the chat, under
     * privateChats/{receiver}/messages/{ID}. Because set() is keyed by the message ID, sending the
     * same ID again overwrites rather than duplicates.
     */
    fun addPrivateChatMessage(privateMessage: SpotMessage) {
        val user = UserManager.user ?: return

        //first check if the private chat exists
        val ref = db.collection("people").document(user.accountID).collection("privateChats").document(privateMessage.receiverAccount)
        val chatRef = db.collection("people").document(user.accountID).collection("privateChats").document(privateMessage.receiverAccount).collection("messages").document(privateMessage.ID)
        chatRef.set(mapOf(
            "messageID" to privateMessage.ID,
            "spotAccount" to privateMessage.spotAccount,
            "accountID" to privateMessage.accountID,
            "toBusiness" to privateMessage.toBusiness,
            "fromTeleport" to privateMessage.fromTeleport,
            "fromLocal" to privateMessage.fromLocal,
            "sender" to privateMessage.sender,
            "senderUserName" to privateMessage.senderUserName,
            "message" to privateMessage.message,
            "includesTransaction" to privateMessage.includesTransation,
            "isMedia" to privateMessage.isMedia,
            "mediaType" to privateMessage.mediaType,
            "mediaID" to privateMessage.mediaID,
            "isMarketItem" to privateMessage.isMarketItem,
            "marketItemID" to privateMessage.marketItemID,
            "isPayoutRequest" to privateMessage.isPayoutRequest,
            "amount" to privateMessage.amount,
            "receiverAccount" to privateMessage.receiverAccount,
            "receiverUserName" to privateMessage.receiverUserName,
            "blockHash" to privateMessage.blockHash,
            "timeSent" to FieldValue.serverTimestamp(),
            "deleted" to privateMessage.deleted,
            "notified" to privateMessage.notified
        ))

        // This runs after the message write has been issued, so the message is stored whether or
        // not the chat document turns out to exist.
        ref.get().addOnSuccessListener(AddPrivateChatMessageListener(ref,privateMessage));
    }

    /**
     * set() replaces the whole chat document, so calling this on an existing chat resets
     * lastMessage, lastMessageTime and muted.
     */
    fun addInitialPrivateChat(person: Person){
        val user = UserManager.user ?: return

        val ref = db.collection("people").document(user.accountID).collection("privateChats").document(person.account)
        ref.set(
            mapOf(
                "accountID" to person.account,
                "userName" to person.nickName,
                "messageUser" to "",
                "lastMessageTime" to 0.0,
                "lastMessage" to "",
                "muted" to false,

                )
        )
    }

    /**
     * This writes the mirror copy into the receiver's tree, keyed by the sender. A signed-in user
     * is required, although the user's own account is not part of the path.
     */
    fun addPrivateChatReceiverMessage(privateMessage: SpotMessage) {
        if(UserManager.user == null){
            return
        }

        //first check if the private chat exists
        val ref = db.collection("people").document(privateMessage.receiverAccount).collection("privateChats").document(privateMessage.sender)
        val chatRef = db.collection("people").document(privateMessage.receiverAccount).collection("privateChats").document(privateMessage.sender).collection("messages").document(privateMessage.ID)
        // Here accountID is the receiver's account, because this copy belongs to the receiver's
        // mailbox.
        chatRef.set(mapOf(
            "messageID" to privateMessage.ID,
            "spotAccount" to privateMessage.spotAccount,
            "accountID" to privateMessage.receiverAccount,
            "toBusiness" to privateMessage.toBusiness,
            "fromTeleport" to privateMessage.fromTeleport,
            "fromLocal" to privateMessage.fromLocal,
            "sender" to privateMessage.sender,
            "senderUserName" to privateMessage.senderUserName,
            "message" to privateMessage.message,
            "includesTransaction" to privateMessage.includesTransation,
            "isMedia" to privateMessage.isMedia,
            "mediaType" to privateMessage.mediaType,
            "mediaID" to privateMessage.mediaID,
            "isMarketItem" to privateMessage.isMarketItem,
            "marketItemID" to privateMessage.marketItemID,
            "amount" to privateMessage.amount,
            "receiverAccount" to privateMessage.receiverAccount,
            "receiverUserName" to privateMessage.receiverUserName,
            "blockHash" to privateMessage.blockHash,
            "timeSent" to FieldValue.serverTimestamp(),
            "deleted" to privateMessage.deleted,
            "notified" to privateMessage.notified
        ))

        ref.get().addOnSuccessListener(AddPrivateChatReceiverMessageListener(ref,privateMessage));


    }

    fun listenToSpotMessages(spot: Spot, completion: (listener: ListenerRegistration?, spotMessages: ArrayList<SpotMessage>) -> Unit){
        // DESCENDING with limit(300) keeps the 300 newest messages, newest first.
        val userRef = db.collection("spots").document(spot.spotAccount).collection("messages").orderBy("timeSent",
            Query.Direction.DESCENDING).limit(300)
        var listener: ListenerRegistration? = null;
        // The closure captures listener before the assignment completes, which is why it is
        // nullable. Each snapshot rebuilds the full list. Errors and null snapshots are dropped,
        // so completion is never called on failure.
        listener = userRef.addSnapshotListener { snapshot, e ->
            if (e != null || snapshot == null) {
                return@addSnapshotListener
            }
            val spotMessages = ArrayList<SpotMessage>()
            for (document in snapshot.documents) {
                spotMessages.add(getSpotMessageData(document))
            }
            completion(listener, spotMessages)
        }
    }

    fun listenTomodchatMessages(spot: Spot, completion: (listener: ListenerRegistration?, spotMessages: ArrayList<SpotMessage>) -> Unit){
        // Unlike the public spot chat, this query has no limit, so every mod chat message is
        // loaded on each snapshot.
        val userRef = db.collection("spots").document(spot.spotAccount).collection("modchatMessages").orderBy("timeSent",
            Query.Direction.DESCENDING)
        var listener: ListenerRegistration? = null;
        listener = userRef.addSnapshotListener { snapshot, e ->
            if (e != null || snapshot == null) {
                return@addSnapshotListener
            }
            val spotMessages = ArrayList<SpotMessage>()
            for (document in snapshot.documents) {
                spotMessages.add(getSpotMessageData(document))
            }
            completion(listener, spotMessages)
        }

    }

    fun getSpecificSpotMessages(spot: Spot, spotMessageID: String, completion: (spotMessage: SpotMessage?) -> Unit){
        val userRef = db.collection("spots").document(spot.spotAccount).collection("messages").document(spotMessageID)

        // Only success is handled. A missing document yields null, but a failed read never calls
        // completion.
        userRef.get().addOnSuccessListener { document ->

            if ((document != null) && document.exists()) {
                val spotMessage = getSpotMessageData(document)
                completion(spotMessage)
            } else {
                completion(null)
            }
        }
    }

    fun getLastSpotMessages(spot: Spot, completion: (message: SpotMessage?) -> Unit){
        // ASCENDING combined with limitToLast(1) returns the single newest message.
        val userRef = db.collection("spots").document(spot.spotAccount).collection("messages").orderBy("timeSent",
            Query.Direction.ASCENDING).limitToLast(1)
        userRef.get().addOnSuccessListener { documents ->

            if(documents == null){
                completion(null)
            }else if (!documents.isEmpty){
                val spotMessage = getSpotMessageData(documents.documents[0])
                completion(spotMessage)
            }else{
                completion(null)
            }
        }
    }
    fun getLastModMessages(spot: Spot, completion: (message: SpotMessage?) -> Unit){
        val userRef = db.collection("spots").document(spot.spotAccount).collection("modchatMessages").orderBy("timeSent",
            Query.Direction.ASCENDING).limitToLast(1)
        userRef.get().addOnSuccessListener { documents ->

            if(documents == null){
                completion(null)
            }else if (!documents.isEmpty){
                val spotMessage = getSpotMessageData(documents.documents[0])
                completion(spotMessage)
            }else{
                completion(null)
            }
        }
    }

    fun listenToPrivateChats(person: Person,  completion: (listener: ListenerRegistration?, spotMessages: ArrayList<SpotMessage>) -> Unit){
        val user = UserManager.user ?: return

        val userRef = db.collection("people").document(user.accountID).collection("privateChats").document(person.account).collection("messages").orderBy("timeSent",
            Query.Direction.DESCENDING)
        var listener: ListenerRegistration? = null;
        listener = userRef.addSnapshotListener { snapshot, e ->
            if (e != null || snapshot == null) {
                return@addSnapshotListener
            }
            val spotMessages = ArrayList<SpotMessage>()
            for (document in snapshot.documents) {
                spotMessages.add(getSpotMessageData(document))
            }
            completion(listener, spotMessages)
        }
    }

    fun getSpotMessageData(messageDoc: DocumentSnapshot): SpotMessage{
        val messageID = (messageDoc.get("messageID") as? String) ?: ""
        val spotAccount = (messageDoc.get("spotAccount") as? String) ?: ""
        val accountID = (messageDoc.get("accountID") as? String) ?: ""
        val  toBusiness = (messageDoc.get("toBusiness") as? Boolean) ?: false
        val  fromTeleport = (messageDoc.get("fromTeleport") as? Boolean) ?: false
        val  fromLocal = (messageDoc.get("fromLocal") as? Boolean) ?: false
        val sender = (messageDoc.get("sender") as? String) ?: ""
        val senderUserName = (messageDoc.get("senderUserName") as? String) ?: ""

        val message = (messageDoc.get("message") as? String) ?: ""
        val includesTransaction = (messageDoc.get("includesTransaction") as? Boolean) ?: false
        val isMedia = (messageDoc.get("isMedia") as? Boolean) ?: false
        val mediaType = (messageDoc.get("mediaType") as? String) ?: ""
        val mediaID = (messageDoc.get("mediaID") as? String) ?: ""
        val isMarketItem = (messageDoc.get("isMarketItem") as? Boolean) ?: false
        val marketItemID = (messageDoc.get("marketItemID") as? String) ?: ""
        val isPayoutRequest = (messageDoc.get("isPayoutRequest") as? Boolean) ?: false
        val isCharity = (messageDoc.get("isCharity") as? Boolean) ?: false
        val amount = (messageDoc.get("amount") as? Number) ?: 0.0
        val receiverAccount = (messageDoc.get("receiverAccount") as? String) ?: ""
        val receiverUserName = (messageDoc.get("receiverUserName") as? String) ?: ""
        val blockHash = (messageDoc.get("blockHash") as? String) ?: ""
        // A Firestore Timestamp is not a Number, so messages written with serverTimestamp() land
        // at 0.0 here. A pending local server timestamp reads as null and also gives 0.0.
        var timeSent = (messageDoc.get("timeSent") as? Number) ?: 0.0
        val timestamp = (messageDoc.get("timeSent") as? Timestamp)
        val deleted = (messageDoc.get("deleted") as? Boolean) ?: false
        val notified = (messageDoc.get("notified") as? Boolean) ?: false

        Log.d("TIMESENT", timeSent.toString())
        // timeSent may be stored as a plain number or as a Firestore Timestamp
        if (timeSent == 0.0) {
            timeSent = timestamp?.seconds ?: 0
        }

        val spotMessage = SpotMessage(messageID,
            spotAccount, accountID, toBusiness, fromTeleport, fromLocal, message, includesTransaction, isMedia, mediaType, mediaID,
            isMarketItem, marketItemID, isPayoutRequest,isCharity, sender, senderUserName,  amount.toDouble(),blockHash, receiverAccount, receiverUserName,
            timeSent.toDouble(), notified, deleted, false, "", "", "", "")

        return spotMessage
    }

    fun getImageToSpotMessage(spotMessage: SpotMessage, completion:  (spotMessage: SpotMessage) -> Unit){
        // message refers to the same object as spotMessage, so the image fields set below are
        // visible to the caller's instance.
        var message = spotMessage
        // A message sent by the spot itself gets a local drawable, and completion runs
        // immediately. Any other sender is resolved asynchronously through a person lookup.
        if(spotMessage.sender == spotMessage.spotAccount){
            message.imageName = "active_spot"
            message.imageType = "drawable"
            completion(message)
        }else{
            getPersonFromDB(spotMessage.sender, ImageToSpotMessageCallback(message, completion))
        }
    }

}
