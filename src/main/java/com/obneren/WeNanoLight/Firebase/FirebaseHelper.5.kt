package com.obneren.WeNanoLight.Firebase

import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Business
import com.obneren.WeNanoLight.BusinessSpot
import com.obneren.WeNanoLight.Helpers.PendingBlock
import com.obneren.WeNanoLight.Models.Promotion
import com.obneren.WeNanoLight.Models.PromotionUser
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.WeNanoApp
import java.util.UUID

class FirebaseHelper {

    lateinit private var db: FirebaseFirestore


    // *** GENERAL LOGIC ***

    fun getPendingBlock(subtype: String, pendingDoc: DocumentSnapshot) : PendingBlock {

        val blockHash = pendingDoc["blockHash"] as? String ?: ""
        val receiveAccount = pendingDoc["receiveAccount"] as? String ?: ""
        val senderAccount = pendingDoc["senderAccount"] as? String ?: ""
        val amount = pendingDoc["amount"] as? String ?: ""

        return PendingBlock(blockHash, receiveAccount, senderAccount, amount, subtype)

    }


    fun deletePendingBlock(pendingBlock: PendingBlock) {

        val docRef = db.collection("pendingBlocks").document(pendingBlock.blockHash)

        docRef.delete()

    }


    // *** BUSINESS SPOT LOGIC ***

    fun getBusinessSpot(address: String, completion: (businessSpot: BusinessSpot?) -> Unit) {

        val docRef = db.collection("businessSpot")

        docRef.document(address).get().addOnSuccessListener {
            completion(getBusinessSpotInfoFromDB(it))
        }
        .addOnFailureListener {
            completion(null)
        }

    }


    fun getBusinessSpotInfoFromDB(spotDoc: DocumentSnapshot) : BusinessSpot {

        val spotAccount = spotDoc["spotAccount"] as? String ?: ""
        val businessID = spotDoc["businessID"] as? String ?: ""
        val userID = spotDoc["userID"] as? String ?: ""
        val remainingAmount = (spotDoc["remainingAmount"] as? Number ?: 0.0).toDouble()
        val minPayout = (spotDoc["minPayouts"] as? Number ?: 0.01).toDouble()
        val nrOfPayouts = spotDoc["nrOfPayouts"] as? Int ?: 0
        val timeStarted = (spotDoc["timeStarted"] as? Number ?: 0.0).toDouble()
        val distancePayout = spotDoc["distancePayout"] as? Long ?: 0L
        val isActive = spotDoc["active"] as? Boolean ?: false
        val daysBetweenPayout = (spotDoc["daysBetweenPayout"] as? Number ?: 0.0).toInt()
        val allowContributions = spotDoc["allowContributions"] as? Boolean ?: false
        val isGlobal = spotDoc["isGlobal"] as? Boolean ?: true
        val customMessage = spotDoc["customMessage"] as? String ?: "Tell your friends!"
        val payoutPercentage = (spotDoc["payoutPercentage"] as? Number ?: 0.0).toDouble()
        val secretWord = spotDoc["secretWord"] as? String ?: ""
        val fixedPayout = spotDoc["fixedPayout"] as? Boolean ?: false
        val fixedPayoutAmount = (spotDoc["fixedPayoutAmount"] as? Number ?: 0.0).toDouble()

        return BusinessSpot(
            spotAccount, businessID, userID, remainingAmount, minPayout, nrOfPayouts, distancePayout, daysBetweenPayout,
            isActive, timeStarted, allowContributions, isGlobal, customMessage, payoutPercentage, secretWord, fixedPayout,
            fixedPayoutAmount
        )

    }


    fun checkBusinessPayoutStatus(businessSpot: BusinessSpot, completion: (Boolean, String, Double) -> Unit) {

        val deviceID = WeNanoApp.sPrefs.deviceID

        val ref = db.collection("spotPayOuts")

        val query = ref.whereEqualTo("deviceID", deviceID)
            .whereEqualTo("spotAccount", businessSpot.spotAccount)
            .orderBy("payoutTime", Query.Direction.DESCENDING)

        var payoutPassed = false
        var payoutAmount = ""

        val curTime = System.currentTimeMillis()/1000
        val day = 86000.0

        query.get().addOnSuccessListener { payoutDocs ->

            if (payoutDocs != null && !payoutDocs.isEmpty) {

                // The newest payout decides whether the waiting period is still running
                val lastPayout = payoutDocs.documents[0]
                val payoutTime = (lastPayout["payoutTime"] as? Number ?: 0.0).toDouble()
                val nextPayoutTime = payoutTime + day * businessSpot.daysBetweenPayout

                payoutAmount = lastPayout["amount"] as? String ?: ""

                if (nextPayoutTime > curTime) {
                    payoutPassed = true
                }

                completion(payoutPassed, payoutAmount, nextPayoutTime - curTime)
            } else {
                completion(payoutPassed, payoutAmount, 0.0)
            }

        }

    }


    // *** BUSINESS LOGIC ***

    fun getAllActiveBusinesses(completion: (ArrayList<Business>) -> Unit) {

        var businessList = ArrayList<Business>()

        val ref = db.collection("business")

        val query = ref.whereEqualTo("isActive", true).whereEqualTo("isApproved", true)

        query.get().addOnSuccessListener { businessDocs ->

            if (businessDocs.isEmpty) {
                completion(businessList)
                return@addOnSuccessListener
            }

            for (businessDoc in businessDocs.documents) {
                val business = businessDoc.toObject(Business::class.java) ?: continue

                checkForActivePromotion(business) { checkedBusiness ->
                    businessList.add(checkedBusiness)

                    if (businessList.size == businessDocs.size()) {
                        completion(businessList)
                    }
                }
            }

        }

    }


    fun checkForActivePromotion(business: Business, completion: (Business) -> Unit) {

        val ref = db.collection("businessPromo")

        val query = ref.whereEqualTo("businessID", business.ID).whereEqualTo("isRunning", true).orderBy("timeStarts", Query.Direction.DESCENDING)

        query.get().addOnSuccessListener { promoDocs ->

            if (promoDocs != null && !promoDocs.isEmpty) {
                business.activePromotion = getPromoData(promoDocs.documents[0])
            }

            completion(business)

        }

    }


    fun getBusiness(businessID: String, completion: (Business?) -> Unit) {

        val docRef = db.collection("business")

        docRef.document(businessID).get().addOnSuccessListener {
            completion(it.toObject(Business::class.java))
        }
            .addOnFailureListener {
                completion(null)
            }

    }


    fun getBusinessByAccount(businessAccount: String, completion: (Business?) -> Unit) {

        val ref = db.collection("business")

        val query = ref.whereEqualTo("tipAccount", businessAccount)

        query.get().addOnSuccessListener { businessDocs ->
            completion(businessDocs.documents.firstOrNull()?.toObject(Business::class.java))
        }

    }


    fun getBusinessBySpotAccount(spotAccount: String, completion: (Business?) -> Unit) {

        val ref = db.collection("business")

        val query = ref.whereEqualTo("spotAccount", spotAccount)

        query.get().addOnSuccessListener { businessDocs ->
            completion(businessDocs.documents.firstOrNull()?.toObject(Business::class.java))
        }

    }


    fun getBusinessByIDTruncated(first: String, last: String, completion: (Business?, String) -> Unit) {

        Log.d("TRUNCS", "$first $last")

        val ref = db.collection("business")

        ref.whereGreaterThan("ID", first).whereLessThanOrEqualTo("ID", "$first~")
            .get().addOnSuccessListener { businessDocs ->

                val businessDoc = businessDocs.documents.firstOrNull { (it["ID"] as? String ?: "").endsWith(last) }

                completion(businessDoc?.toObject(Business::class.java), last)

            }

    }


    fun reportBusiness(business: Business, feedback: String) {

        val user = UserManager.getUser() ?: return

        val uuid = UUID.randomUUID().toString()

        val ref = db.collection("businessFeedback")

        val dataMap = mapOf(
            "business" to business.title,
            "businessID" to business.ID,
            "time" to System.currentTimeMillis()/1000,
            "userID" to user.accountID,
            "user" to user.nickName,
            "feedback" to feedback
        )

        ref.document(uuid).set(dataMap)

    }


    // *** PROMOTION LOGIC ***

    fun getAllBusinessPromotions(business: Business, completion: (ArrayList<Promotion>) -> Unit) {

        val promotions = ArrayList<Promotion>()

        var promoIterate = 0

        val ref = db.collection("businessPromo")

        val query = ref.whereEqualTo("businessID", business.ID).orderBy("timeSetup", Query.Direction.DESCENDING)

        query.get().addOnSuccessListener(
            object : OnSuccessListener<QuerySnapshot> {

                override fun onSuccess(promoQueryShot: QuerySnapshot?) {

                    if (promoQueryShot != null && !promoQueryShot.isEmpty) {

                        for (promoDoc in promoQueryShot.documents) {
                            promoIterate++

                            val promotion = getPromoData(promoDoc)
                            promotions.add(promotion)

                            if (promoIterate == promoQueryShot.documents.size) {
                                completion(promotions)
                            }
                        }
                    } else {
                        completion(promotions)
                    }

                }

            })

    }


    fun getPromotion(promotionID: String, completion: (Promotion?) -> Unit) {

        val docRef = db.collection("businessPromo").document(promotionID)

        docRef.get().addOnSuccessListener(
            object : OnSuccessListener<DocumentSnapshot> {
                override fun onSuccess(promoDoc: DocumentSnapshot?) {
                    if (promoDoc != null && promoDoc.exists()) {
                        completion(getPromoData(promoDoc))
                    } else {
                        completion(null)
                    }
                }
            }
            )

    }


    fun listenToPromotion(promotionID: String, completion: (Promotion?, ListenerRegistration?) -> Unit) {

        var promoListener: ListenerRegistration? = null

        val docRef = db.collection("businessPromo").document(promotionID)

        promoListener = docRef.addSnapshotListener(object : EventListener<DocumentSnapshot> {
            override fun onEvent(promoDoc: DocumentSnapshot?, error: FirebaseFirestoreException?) {

                if (promoDoc != null && promoDoc.exists()) {
                    completion(getPromoData(promoDoc), promoListener)
                } else {
                    completion(null, promoListener)
                }

            }

        })

    }


    fun getPromoData(promoDoc: DocumentSnapshot) : Promotion {

        val promotionID = promoDoc["promoID"] as? String ?: ""
        val businessID = promoDoc["businessID"] as? String ?: ""
        val title = promoDoc["title"] as? String ?: ""
        val timeRequirement = (promoDoc["timeRequirement"] as? Number ?: 0.0).toInt()
        val newCustomersOnly = promoDoc["newCustomerOnly"] as? Boolean ?: false
        val itemDescription = promoDoc["itemDescription"] as? String ?: ""
        val itemCount = (promoDoc["itemCount"] as? Number ?: 0.0).toInt()
        val itemPrice = (promoDoc["itemPrice"] as? Number ?: 0.0).toDouble()
        val timeSetup = (promoDoc["timeSetup"] as? Number ?: 0.0).toDouble()
        val timeStarts = (promoDoc["timeStarts"] as? Number ?: 0.0).toDouble()
        val timeEnds = (promoDoc["timeEnds"] as? Number ?: 0.0).toDouble()
        val isActive = promoDoc["isActive"] as? Boolean ?: false
        val isRunning = promoDoc["isRunning"] as? Boolean ?: false
        val isFinished = promoDoc["isFinished"] as? Boolean ?: false
        val signUps = (promoDoc["signUps"] as? Number ?: 0.0).toInt()
        val sold = (promoDoc["sold"] as? Number ?: 0.0).toInt()

        val promotion = Promotion(promotionID, businessID, title, timeRequirement, newCustomersOnly,
            itemDescription, itemCount, itemPrice, timeSetup, timeStarts, timeEnds, isActive, isRunning,
            isFinished, signUps, sold)

        return promotion

    }


    fun getPromoUser(promotion: Promotion, completion: (PromotionUser?) -> Unit) {

        val user = UserManager.getUser() ?: return

        val docRef = db.collection("businessPromo").document(promotion.promotionID).collection("signups").document(user.accountID)

        docRef.get().addOnSuccessListener(
            object : OnSuccessListener<DocumentSnapshot> {
                override fun onSuccess(promoUserDoc: DocumentSnapshot?) {

                    if (promoUserDoc != null && promoUserDoc.exists()) {
                        val promotionUser = getPromoUserData(promoUserDoc)

                        completion(promotionUser)
                    } else {
                        completion(null)
                    }
                }
            }
            )

    }


}
