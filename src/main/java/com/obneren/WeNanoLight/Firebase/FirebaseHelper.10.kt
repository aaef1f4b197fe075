package com.obneren.WeNanoLight.Firebase

import android.util.Log
import com.google.android.libraries.maps.model.LatLng
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.obneren.WeNanoLight.Models.MarketItem
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.VerificationRequest
import com.obneren.WeNanoLight.SpotMedia
import com.obneren.WeNanoLight.WeNanoApp
import java.util.ArrayList

class FirebaseHelper private constructor() {
    /**
     * Any use before db is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var db: FirebaseFirestore



    fun togglePayoutVerification(spot: Spot, person: Person, verify: Boolean) {

        val verifyRef = db.collection("spots").document(spot.spotAccount)
            .collection("verifiedForPayout").document(person.account)

        // When verifying, the pending request is deleted first. The verification document is then
        // updated if it exists, or created with accountID if it does not.
        if(verify) verifyRef.get().addOnSuccessListener {docSnapshot ->


            deletePayoutVerificationRequest(spot, person)

            if(docSnapshot != null && docSnapshot.exists()){
                // Times are stored as seconds with a fractional part, e.g. 12345 ms becomes
                // 12.345.
                verifyRef.update(mapOf("timeOfVerification" to System.currentTimeMillis()/1000.0,
                        "isVerified" to true))
            }else{
                val verifyMap = mapOf("accountID" to person.account,
                        "timeOfVerification" to System.currentTimeMillis()/1000.0,
                "isVerified" to true)
                verifyRef.set(verifyMap)
            }

        }else{
            // Unverifying only flips the flag. Firestore fails an update on a document that does
            // not exist, so nothing is created here.
            verifyRef.update(mapOf("isVerified" to false))
        }
    }


    fun listenToPayoutVerification(spot: Spot, completion: (ArrayList<String>, ListenerRegistration) -> Unit) {
        var listenerRegistration: ListenerRegistration? = null
        // The registration is assigned only after addSnapshotListener returns, so the null checks
        // below skip completion for any event that arrives while it is still null.
        listenerRegistration =  db.collection("spots").document(spot.spotAccount)
            .collection("verifiedForPayout").addSnapshotListener{querySnapshot, exception ->

                if(exception != null) {
                    Log.w("Firebase", "listenToPayoutVerification:onError", exception)
                    if(listenerRegistration != null) completion(ArrayList<String>(), listenerRegistration)
                }else if(querySnapshot != null){
                    for(dc in querySnapshot.documentChanges) {
                        // Only a MODIFIED change with isVerified true reaches completion. ADDED
                        // and REMOVED changes are ignored, and the list passed is always empty.
                        if (dc.type == DocumentChange.Type.ADDED) {

                        } else if (dc.type == DocumentChange.Type.MODIFIED) {

                            val verifyDoc = dc.document

                            val verified = verifyDoc.get("isVerified") as? Boolean ?: false

                            if(verified && listenerRegistration != null) completion(ArrayList<String>(),listenerRegistration)

                        } else if (dc.type == DocumentChange.Type.REMOVED) {

                        }
                    }
                }
            }
    }



    fun checkInMilestone(verificationRequest: VerificationRequest, payedOut: Boolean, amount: Double) {

        // Milestones are keyed by spot under each person, so there is at most one per person and
        // spot. The set call replaces any earlier one.
        val milestoneRef = db.collection("people").document(verificationRequest.account)
            .collection("milestones").document(verificationRequest.spotAccount)

        milestoneRef.set(mapOf("milestoneID" to verificationRequest.verificationID,
                "spotAccount" to verificationRequest.spotAccount,
                "checkInTime" to System.currentTimeMillis()/1000.0,
                "payedOut" to payedOut,
                "amount" to amount,
                "contentID" to verificationRequest.ContentID))

    }

    fun updateMilestone(verificationRequest: VerificationRequest, payedOut: Boolean, amount: Double) {

        val milestoneRef = db.collection("people").document(verificationRequest.account)
            .collection("milestones").document(verificationRequest.spotAccount)

        // Only payedOut and amount change; the check-in time and IDs are kept.
        milestoneRef.update(mapOf("payedOut" to payedOut, "amount" to amount))

    }

    fun checkMilestone(verificationRequest: VerificationRequest, completion: (Boolean, Boolean) -> Unit){

        val milestoneRef = db.collection("people").document(verificationRequest.account)
            .collection("milestones").document(verificationRequest.spotAccount)

        milestoneRef.get().addOnSuccessListener{docSnapshot ->

            if(docSnapshot != null && docSnapshot.exists()){

                // The first value tells whether the milestone exists; the second is its payedOut
                // flag.
                completion(true, docSnapshot.get("payedOut") as Boolean)


            }else{
                completion(false, false)
            }


        }

    }



    fun approvePayoutRequest(verificationRequest: VerificationRequest) {
        // Approved payouts are keyed by verificationID, and their existence is what
        // checkApprovedPayoutRequest reports.
        val payoutRef = db.collection("spots").document(verificationRequest.spotAccount)
            .collection("approvedPayouts").document(verificationRequest.verificationID)

        payoutRef.set(mapOf("payoutID" to verificationRequest.verificationID,
            "accountID" to verificationRequest.account,
            "contentID" to verificationRequest.ContentID,
            "deviceID" to verificationRequest.deviceID,
            "timeOfPayout" to System.currentTimeMillis()/1000.0))
    }

    fun checkApprovedPayoutRequest(verificationRequest: VerificationRequest, completion: (Boolean) -> Unit){

        val payoutRef = db.collection("spots").document(verificationRequest.spotAccount)
            .collection("approvedPayouts").document(verificationRequest.verificationID)

        Log.d("APP", "STARTING TO GET PAYOIUT???")

        // Completion runs only if the read succeeds. A failed read never calls it.
        payoutRef.get().addOnSuccessListener{docSnapshot ->

            completion(docSnapshot != null && docSnapshot.exists())

        }

    }




    fun setMedia(spotMedia: SpotMedia){

        val mediaRef = db.collection("spots").document(spotMedia.spot.spotAccount)
            .collection("gallery").document(spotMedia.ID)


        // New media always start with zero likes, tips and reports and are not banned. Pending and
        // approved are taken from the caller.
        val mediaMap = mapOf("ID" to spotMedia.ID,
                "url" to spotMedia.url,
                "mediaType" to spotMedia.mediaType,
                "description" to spotMedia.description,
                "spotAccount" to spotMedia.spot.spotAccount,
                "ownerAccount" to spotMedia.owner.account,
                "deviceID" to spotMedia.deviceID,
                "timeUploaded" to spotMedia.timeUploaded,
                "latitude" to spotMedia.location.latitude,
                "longitude" to spotMedia.location.longitude,
                "likes" to 0,
                "amountTipped" to 0.0,
                "reports" to 0,
                "pending" to spotMedia.pending,
                "approved" to spotMedia.approved,
                "banned" to false)

        mediaRef.set(mediaMap)

    }

    fun updateMedia(spotMedia: SpotMedia) {
        val mediaRef = db.collection("spots").document(spotMedia.spot.spotAccount)
            .collection("gallery").document(spotMedia.ID)

        // Every update resets likes, amountTipped and reports to zero.
        mediaRef.update(mapOf("likes" to 0,
            "amountTipped" to 0.0,
            "reports" to 0,
            "description" to spotMedia.description,
            "pending" to spotMedia.pending,
            "approved" to spotMedia.approved,
            "banned" to spotMedia.banned))
    }

    fun getSpotMedia(spot: Spot, mediaID: String, completion: (SpotMedia?) -> Unit) {
        val mediaRef = db.collection("spots").document(spot.spotAccount)
            .collection("gallery").document(mediaID)

        mediaRef.get().addOnSuccessListener{docSnapshot ->

            if(docSnapshot != null && docSnapshot.exists()){
                getMediaDoc(docSnapshot){media ->
                    completion(media)
                }
            }else completion(null)
        }
    }



    fun listenToSpotMedia(spot: Spot, completion: (ListenerRegistration?, ArrayList<SpotMedia>) -> Unit) {
        var listenerRegistration: ListenerRegistration? = null
        // Only approved media are watched. Each added or modified document is delivered as its own
        // one-element list, and removals are never reported.
        listenerRegistration = db.collection("spots").document(spot.spotAccount)
            .collection("gallery").whereEqualTo("approved", true).addSnapshotListener{querySnapshot, exception ->

                if(exception != null)Log.w("Firebase", "listenToSpotGallery:onError", exception)
                else if(querySnapshot != null) {
                    for (dc in querySnapshot.documentChanges) {
                        if (dc.type == DocumentChange.Type.ADDED) {

                            val mediaDoc = dc.document

                            getMediaDoc(mediaDoc){media ->
                                if(media != null) completion(listenerRegistration, arrayListOf<SpotMedia>(media))
                            }


                        } else if (dc.type == DocumentChange.Type.MODIFIED) {

                            val mediaDoc = dc.document

                            getMediaDoc(mediaDoc){media ->
                                if(media != null) completion(listenerRegistration, arrayListOf<SpotMedia>(media))
                            }

                        } else if (dc.type == DocumentChange.Type.REMOVED) {

                        }
                    }
                }

            }
    }

    fun getMediaDoc(mediaDoc: DocumentSnapshot, completion: (SpotMedia?) -> Unit){

        // A missing or wrongly typed field falls back to an empty string, zero or false instead of
        // failing.
        val mediaID = mediaDoc.get("ID") as? String ?: ""
        val mediaURL =  mediaDoc.get("url") as? String ?: ""
        val mediaType = mediaDoc.get("mediaType") as? String ?: ""
        val mediaDescription = mediaDoc.get("description") as? String ?: ""
        val mediaSpotAddress = mediaDoc.get("spotAccount") as? String ?: ""
        val mediaOwnerID = mediaDoc.get("ownerAccount") as? String ?: ""
        val mediaDeviceID = mediaDoc.get("deviceID") as? String ?: ""
        val mediaTimeUploaded = mediaDoc.get("timeUploaded") as? Number ?: 0.0
        val mediaLatitude = mediaDoc.get("latitude") as? Number ?: 0.0
        val mediaLongitude = mediaDoc.get("longitude") as? Number ?: 0.0
        val mediaLikes = mediaDoc.get("likes") as? Number ?: 0
        val mediaAmountTipped = mediaDoc.get("amountTipped") as? Number ?: 0.0
        val mediaReports = mediaDoc.get("reports") as? Number ?: 0
        val isPending = mediaDoc.get("pending") as? Boolean ?: false
        val isApproved = mediaDoc.get("approved") as? Boolean ?: false
        val isBanned = mediaDoc.get("banned") as? Boolean ?: false

        val coordinates = LatLng(mediaLatitude.toDouble(), mediaLongitude.toDouble())

        // Media without a spotAccount yields null. Otherwise the spot and then the owner are
        // loaded before completion runs.
        if(mediaSpotAddress != "") {
            getSpot(mediaSpotAddress){ nearbySpot ->
                val spot = nearbySpot

                getPerson(mediaOwnerID){person ->
                     completion(SpotMedia(mediaType,
                            mediaID,
                            spot,
                            person,
                            mediaDeviceID,
                            mediaTimeUploaded.toDouble(),
                            mediaURL, mediaDescription,
                            0, coordinates, mediaLikes.toInt(), mediaAmountTipped.toDouble(),
                            mediaReports.toInt(), isPending, isApproved, isBanned))
                }





            }
        }else{
            completion(null)
        }
    }


    fun hasUploadedContentRecently(spot: Spot, timeCheck: Double, completion: (Boolean, SpotMedia) -> Unit){

        val deviceID = WeNanoApp.sPrefs.deviceID

        // The cutoff is now minus timeCheck seconds. For example, at now = 10000 with timeCheck =
        // 3600, only uploads from this device after 6400 match.
        val timeSinceUploadCondition = ((System.currentTimeMillis()/1000.0) - timeCheck)

        val galleryRef = db.collection("spots").document(spot.spotAccount)
            .collection("gallery").whereEqualTo("deviceID", deviceID).whereGreaterThan("timeUploaded", timeSinceUploadCondition)

        galleryRef.get().addOnSuccessListener{querySnapshot ->


            for(document in querySnapshot){

                Log.d("ADDQUESTION", "HAS UPLOADED POST RECENTLY CHECKER")

                    getMediaDoc(document){result ->
                        completion(true, result!!)
                    }

                    // Only the first matching document is reported. If nothing matches, completion
                    // gets false and an empty SpotMedia.
                    return@addOnSuccessListener
                }


            completion(false, SpotMedia())
        }
    }





    fun getPendingContent(spot: Spot, completion: (ArrayList<SpotMedia>) -> Unit) {
        val pendingMediaQuery = db.collection("spots").document(spot.spotAccount)
            .collection("gallery").whereEqualTo("pending", true)

        var pendingList = arrayListOf<SpotMedia>()

        pendingMediaQuery.get().addOnSuccessListener{querySnapshot ->

            val outputCount = querySnapshot.size()

            // Completion fires once every document has been converted, i.e. when the list size
            // reaches the query size. An empty result never calls completion.
            for(mediaDoc in querySnapshot) {

                getMediaDoc(mediaDoc){ media ->
                    pendingList.add(media!!)

                // This check sits inside the getMediaDoc callback, so it runs after each item is
                // added.
                if(pendingList.count() == outputCount)completion(pendingList)
                }
            }

        }
    }

    fun getApprovedContent(spot: Spot, completion: (ArrayList<SpotMedia>) -> Unit) {
        val approvedMediaQuery = db.collection("spots").document(spot.spotAccount)
            .collection("gallery").whereEqualTo("approved", true)

        var approvedList = arrayListOf<SpotMedia>()

        approvedMediaQuery.get().addOnSuccessListener{querySnapshot ->

            val outputCount = querySnapshot.size()

            // Completion fires once the list size reaches the query size, so an empty result never
            // calls it.
            for(mediaDoc in querySnapshot){

                getMediaDoc(mediaDoc){ media ->
                    approvedList.add(media!!)
                    if(approvedList.count() == outputCount)completion(approvedList)
                }
            }

        }
    }

    fun getBannedContent(spot: Spot, completion: (ArrayList<SpotMedia>) -> Unit) {
        val bannedMediaQuery = db.collection("spots").document(spot.spotAccount)
            .collection("gallery").whereEqualTo("banned", true)

        var bannedList = arrayListOf<SpotMedia>()

        bannedMediaQuery.get().addOnSuccessListener{querySnapshot ->

            val outputCount = querySnapshot.size()

            // Completion fires once the list size reaches the query size, so an empty result never
            // calls it.
            for(mediaDoc in querySnapshot){

                getMediaDoc(mediaDoc){ media ->
                    bannedList.add(media!!)
                    if(bannedList.count() == outputCount)completion(bannedList)
                }
            }

        }
    }



    fun listenToIss(completion: (getIss: Spot, listenerDoc: ListenerRegistration) -> Unit) {
        var listenerRegistration: ListenerRegistration? = null


        // The same fixed document id is passed to getSpot below. Each snapshot of that document
        // fetches the spot again and overrides its position.
        listenerRegistration = db.collection("spots").document("nano_3fbrey95jwskz8zax1ssc5jzbih6gxfbtw4qwsn8pssxcnq7c87nx135bwxu")
            .addSnapshotListener{docSnapshot, exception ->

                if(exception != null)Log.w("Firebase", "ISSLocation:onError", exception)
                else if(docSnapshot != null) {

                    // A missing or non-numeric coordinate falls back to 0.0.
                    val lastKnownLongitude = docSnapshot.get("longitude") as? Number ?: 0.0
                    val lastKnownLatitude = docSnapshot.get("latitude") as? Number ?: 0.0

                    if(listenerRegistration != null) {

                        FirebaseHelper.getInstance().getSpot("nano_3fbrey95jwskz8zax1ssc5jzbih6gxfbtw4qwsn8pssxcnq7c87nx135bwxu") {iss ->

                            iss.localCoordinates = Coordinates(lastKnownLongitude.toDouble(), lastKnownLatitude.toDouble())

                            completion(iss, listenerRegistration)

                        }

                    }
                }

            }

    }



    /**
     * p becomes 10^decimals. For example, 3.14159.round(2) gives p = 100, rint(314.159) = 314, and
     * 314 / 100 = 3.14. Math.rint rounds halves to even, so 0.125.round(2) gives 0.12.
     */
    private fun Double.round(decimals: Int): Double {
        var p = 1.0
        for (i in 0 until decimals) {
            p *= 10
        }
        return Math.rint(this * p) / p
    }




    fun addMarketItem(marketItem: MarketItem, completion: (Boolean) -> Unit){
        val newMarketItem = db.collection("marketItems").document(marketItem.marketItemID)
        val newMarketItemData = mapOf("marketItemID" to marketItem.marketItemID,
                "spotID" to marketItem.spotID,
                "seller" to marketItem.seller,
                "title" to marketItem.title,
                "description" to marketItem.description,
                "quantity" to marketItem.quantity,
                "price" to marketItem.price,
                "priceLocalCurrency" to marketItem.priceLocalCurrency,
                "timeOfListing" to marketItem.timeOfListing,
                "imagePath" to marketItem.imagePath,
                "active" to marketItem.active,
                "sold" to marketItem.sold,
                "timeSold" to marketItem.timeSold,
                "buyer" to marketItem.buyer,
                "onWeNanoMarket" to marketItem.onWeNanoMarket)
        // Completion reports whether the write succeeded. A listing with the same marketItemID is
        // overwritten.
        newMarketItem.set(newMarketItemData).addOnSuccessListener {
            completion(true)
        }.addOnFailureListener {
            completion(false)
        }
    }




}
