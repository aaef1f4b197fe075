package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.Heat
import com.obneren.WeNanoLight.Models.PromotionUser
import com.obneren.WeNanoLight.Models.Request
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.UserManager
import java.util.ArrayList
import java.util.UUID

// Firestore reads and writes for promo users, heat map entries, requests,
// request activities and spot messages.
open class FirebaseHelper{
    private var db : FirebaseFirestore = FirebaseFirestore.getInstance()

    private val activityRef: CollectionReference = db.collection("activities")

    fun getPromoUserData(promoUserDoc:DocumentSnapshot): PromotionUser {
        // Every field falls back to "", false or 0.0 when it is absent or of another type, so a
        // partial document still yields a PromotionUser instead of throwing.
        val accountID:String = promoUserDoc.get("accountID") as? String ?: ""
        val promoID:String = promoUserDoc.get("promoID") as? String ?: ""
        val businessID:String = promoUserDoc.get("businessID") as? String ?: ""
        val nickName:String = promoUserDoc.get("nickName") as? String ?: ""

        val signedUp:Boolean = promoUserDoc.get("signedUp") as? Boolean ?: false
        val boughtIn:Boolean = promoUserDoc.get("boughtIn") as? Boolean ?: false
        // Firestore can return whole numbers as Long and fractions as Double, so reading through
        // Number accepts either; a missing or non-numeric value becomes 0.0.
        val timeSignedUp:Double = (promoUserDoc.get("timeSignedUp") as? Number ?: 0.0).toDouble()
        val timeBought:Double = (promoUserDoc.get("timeBougth") as? Number ?: 0.0).toDouble()
        val boughtHash:String = promoUserDoc.get("boughtHash") as? String ?: ""


        val delivered:Boolean = promoUserDoc.get("delivered") as? Boolean ?: false
        val confirmedDelivered:Boolean = promoUserDoc.get("confirmedDelivered") as? Boolean ?: false

        val promotionUser = PromotionUser(id = accountID,promoID = promoID,businessID = businessID,nickName = nickName,
            signedUp = signedUp,boughtIn = boughtIn,timeSignedUp = timeSignedUp,timeBought =timeBought,boughtHash = boughtHash,
            delivered = delivered,confirmedDelivered = confirmedDelivered)
        return promotionUser


    }


    /*  Heat functions
 *
 */
    fun addHeat(heat: Heat) {
        // The document ID is the account ID, so each account has at most one heat entry, and set()
        // replaces any earlier entry whole.
        val docRef = db.collection("heatMap").document(heat!!.accountID)
        val data = hashMapOf(
            "accountID" to heat.accountID,
            "latitude" to heat.location.latitude,
            "longitude" to heat.location.longitude,
            "timeUpdated" to heat.timeUpdated,
            "active" to heat.active,
        )
        docRef.set(data)
        return

    }

    fun updateHeat(heat: Heat){
        val docRef = db.collection("heatMap").document(heat!!.accountID)
        val data = hashMapOf(
            "latitude" to heat.location.latitude,
            "longitude" to heat.location.longitude,
            "timeUpdated" to heat.timeUpdated,
            "active" to heat.active,
        )
        // update() writes only these fields and leaves accountID as addHeat stored it. Firestore
        // rejects update() on a document that does not exist, and no listener is attached, so the
        // result is not reported here.
        docRef.update(data as Map<String, Any>)
        return
    }


    fun getUserHeat(completion: (heat : Heat) -> Unit){
        // With no signed-in user this returns without ever calling completion.
        val user = UserManager.user ?: return

        val docRef = db.collection("heatMap").document(user.accountID)
        docRef.get().addOnSuccessListener (getUserHeatListener(completion))
    }

    fun getAllActiveHeats(completion: (heats : ArrayList<Heat>) -> Unit){

        val collectionRef: Query = db.collection("heatMap").whereEqualTo("active", true)
        // The listener fills this list and hands it to completion once the query succeeds.
        var heatList = ArrayList<Heat>()
        collectionRef.get().addOnSuccessListener (getAllActiveHeatsListener(heatList,completion))
    }

    /*  Request functions
     *
     */


    fun addRequest(request: Request) {
        val requestRef = db.collection("request")

        val data = mapOf(

            "ID" to request.ID,
            "requester" to true,

            "from" to request.from.account,
            "to" to request.to.account,

            "description" to  request.description,
            "detail" to request.detail,
            "reply" to request.reply,


            "amount" to request.amount,

            "read" to request.read,
            "payed" to request.payed,
            "rejected" to request.rejected,

            "cancelled" to request.cancelled,

            "timesent" to request.timeSent,
            "timeResponse" to request.timeResponse

        )
        // The document ID equals request.ID, so writing the same request again overwrites the
        // earlier document.
        requestRef.document(request.ID).set(data)
        return

    }

    fun updateRequest(request: Request){
        val requestRef = db.collection("request")

        val data = mapOf(
            "requester" to true,
            "from" to request.from.account,
            "to" to request.to.account,

            "description" to  request.description,
            "detail" to request.detail,
            "reply" to request.reply,

            "amount" to request.amount,

            "read" to request.read,
            "payed" to request.payed,
            "rejected" to request.rejected,

            "cancelled" to request.cancelled,

            "timesent" to request.timeSent,
            "timeResponse" to request.timeResponse

        )
        // update() leaves the stored "ID" field as addRequest wrote it, and it needs the document
        // to exist already.
        requestRef.document(request.ID).update(data)
        return

    }

    fun getRequestFromDoc(requestDoc:DocumentSnapshot, completion: (request: Request) -> Unit){
        val requestID = requestDoc?.get("ID") as? String ?: ""

        val shouldAddToRead = requestDoc?.get("requester") as? Boolean ?: false

        val fromAccountToGet: String = requestDoc?.get("from") as? String ?: ""
        val toAccountToGet: String = requestDoc?.get("to") as? String ?: ""


        val description: String = requestDoc?.get("description") as? String ?: ""
        val detail: String = requestDoc?.get("detail") as? String ?: ""
        val reply: String = requestDoc?.get("reply") as? String ?: ""

        // Only a value read back as Double is taken; any other type gives 0.0.
        val amount = requestDoc?.get("amount") as? Double ?: 0.0

        val read: Boolean = requestDoc?.get("read") as? Boolean ?: false
        val payed: Boolean = requestDoc?.get("payed") as? Boolean ?: false
        val rejected: Boolean = requestDoc?.get("rejected") as? Boolean ?: false

        val cancelled:Boolean =  requestDoc?.get("cancelled") as? Boolean ?: false

        val timeSent: Double = requestDoc?.get("timeSent") as? Double ?: 0.0
        val timeResponse: Double = requestDoc?.get("timeResponse") as? Double ?: 0.0

        // The Request is built asynchronously: the sender's person record is fetched first and the
        // callback finishes the object, so completion runs after this method has returned.
        getPersonFromDB(fromAccountToGet,getRequestFromDocCallback(this,completion,toAccountToGet,requestID,shouldAddToRead,
            description,detail,reply,amount,read,payed,rejected,cancelled,timeSent,timeResponse))
        return
    }

    fun getSpesificRequest(userAccount:String, requestID:String, completion: (request: Request) -> Unit){

        val collectionRef: DocumentReference = db.collection("request").document(requestID)

        collectionRef.get().addOnSuccessListener (getSpesificRequestListener(this,completion))
    }

    fun getIncomingRequests( completion: (requests: ArrayList<Request>) -> Unit) {
        // With no signed-in user this returns without calling completion.
        val user = UserManager.user ?: return


        val collectionRef: Query = db.collection("request").whereEqualTo("to", user.accountID)


        collectionRef.get().addOnSuccessListener (getIncomingRequestsListener(this,completion))
    }

    fun getSentRequests(userAccount:String,completion: (requests: ArrayList<Request>) -> Unit) {
        val user = UserManager.user ?: return


        // The filter uses the signed-in user's account ID; the userAccount argument does not
        // affect the query.
        val collectionRef: Query = db.collection("request").whereEqualTo("from", user.accountID)


        collectionRef.get().addOnSuccessListener (getSentRequestsListener(this,completion))

    }

    /*  Request activity functions
     *
     */

    fun addRequestActivity( request: Request){
        // Two separate IDs give the sender and the receiver their own activity document for the
        // same request, each owned through accountFrom.
        val IDfrom: String = UUID.randomUUID().toString()
        val IDto: String = UUID.randomUUID().toString()

        // With amount 1.5 and a receiver nickname N, this gives label "You sent N a request",
        // amount "1.5 Nano" and locString "You sent N a 1.5 Nano request".
        val requestActivityFrom = Activity(ID = IDfrom,requestID = request.ID,accountFrom = request.from.account, type = "request", from = request.from.account, to = request.to.account, label = "You sent " + request.to.nickName + " a request", description =  request.description, amount = "${request.amount} Nano", timeReceived = request.timeSent,deleted = false,read = false, notified = false,
            locString = "You sent " + request.to.nickName + " a " + request.amount + " Nano request")
        val requestActivityTo = Activity(ID = IDto,requestID = request.ID,accountFrom = request.to.account, type = "request", from = request.from.account, to = request.to.account, label =  request.from.nickName+ " sent you a request", description =  request.description, amount = "${request.amount} Nano", timeReceived = request.timeSent,deleted = false,read = false, notified = false,
            locString = request.from.nickName + " sent you a " + request.amount + " Nano request")

        addActivityToDB(requestActivityFrom)
        addActivityToDB(requestActivityTo)



    }


    fun deleteRequestActivity(request: Request){
        // This matches both the sender's and the receiver's activity for the request. They are
        // marked deleted and rewritten, not removed from the collection.
        val collectionRef: Query = activityRef.whereEqualTo("requestID",request.ID).whereEqualTo("type","request")

        collectionRef.get().addOnSuccessListener { documents ->
            if( documents != null && !documents.isEmpty){
                for (document in documents.documents) {

                    val activity = getActivity(document)
                    activity.deleted = true
                    updateActivityToDB(activity)
                }
            }
        }
        return
    }

    fun addSpotMessage(spotMessage: SpotMessage) {
        // Messages are nested under the spot's document and keyed by message ID, so re-adding the
        // same ID overwrites it.
        val spotMessageRef = db.collection("spots").document(spotMessage!!.spotAccount).collection("messages").document(spotMessage!!.ID)

        // timeSent comes from the server clock, not the device. Until the write syncs, a local
        // read of the pending document sees null for it by default.
        val data = hashMapOf(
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
            "isCharity" to spotMessage.isCharity,
            "amount" to spotMessage.amount,
            "receiverAccount" to spotMessage.receiverAccount,
            "receiverUserName" to spotMessage.receiverUserName,
            "blockHash" to spotMessage.blockHash,
            "timeSent" to FieldValue.serverTimestamp(),
            "deleted" to spotMessage.deleted,
            "notified" to spotMessage.notified



        )
        spotMessageRef.set(data)
        return
    }

    fun updateSpotMessage(spotMessage: SpotMessage) {
        val spotMessageRef = db.collection("spots").document(spotMessage!!.spotAccount).collection("messages").document(spotMessage!!.ID)

        // Only these fields change; sender, media fields and timeSent keep the values written by
        // addSpotMessage.
        val data = hashMapOf(

            "message" to spotMessage.message,
            "includesTransaction" to spotMessage.includesTransation,
            "amount" to spotMessage.amount,
            "blockHash" to spotMessage.blockHash,
            "receiverAccount" to spotMessage.receiverAccount,
            "receiverUserName" to spotMessage.receiverUserName,
            "deleted" to spotMessage.deleted,
            "notified" to spotMessage.notified
        )

        spotMessageRef.update(data as Map<String, Any>)

        return
    }

    fun addModchatMessage(spotMessage: SpotMessage) {
        val spotMessageRef = db.collection("spots").document(spotMessage!!.spotAccount).collection("modchatMessages").document(spotMessage!!.ID)

        // Same fields as addSpotMessage except isCharity, stored in the spot's modchatMessages
        // subcollection instead of messages.
        val data = hashMapOf(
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



        )
        spotMessageRef.set(data)
        return
    }

}
