package com.obneren.WeNanoLight.Firebase

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Helpers.RPCApiHelper
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotPayOut
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.WeNanoApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FirebaseHelper {

    private val TAG = "Firebase.kt"
    /**
     * These settings turn on offline persistence with no cache size limit. They take effect only
     * where they are assigned to db.
     */
    val settings = FirebaseFirestoreSettings.Builder()
        .setPersistenceEnabled(true)
        .setCacheSizeBytes(FirebaseFirestoreSettings.CACHE_SIZE_UNLIMITED)
        .build()

    var db = WeNanoApp.db // Access Firestore database
    var nodeRequest = RPCApiHelper(WeNanoApp.instance.applicationContext)
    private val activityRef: CollectionReference = db.collection("activities") // Reference to activities collection

    /**
     * Retrieves all relevant information from a spot in the database.
     * @param address String of the spot account which we want information for
     * @param completion The completion block with the spot that is returned
     **/
    fun getSpot(address: String, completion: (Spot) -> Unit) {
        // Completion is called on failure as well, with whatever Spot the failure helper builds,
        // so callers always get a value.
        db.collection("spots").document(address).get()
            .addOnSuccessListener { doc ->
                completion(getSpotSuccessListener(doc))
                // Companion functions for parsing the spot from the getSpot method
            }.addOnFailureListener { exception ->
                completion(getSpotFailureListener(exception))
            }
    }

    /**
     * Updates the firebase spot with updated values
     * @param spot updated spot
     **/
    fun updateSpot(spot: Spot) {
        // update() changes only these fields and fails if the document does not exist. The
        // geoPoint field holds the same coordinates as the latitude and longitude fields, stored
        // as a GeoPoint.
        val spotData = mapOf(
            "minPayout" to spot.minPayout,
            "timeEnds" to spot.timeEnds,
            "locationLatitude" to spot.latitude,
            "locationLongitude" to spot.longitude,
            "geoPoint" to GeoPoint(spot.latitude, spot.longitude),
            "distancePayout" to spot.distancePayout,
            "active" to spot.active,
            "removed" to spot.removed,
            "daysBetweenPayout" to spot.daysBetweenPayout,
            "isGlobal" to spot.isGlobal,
            "customMessage" to spot.customMessage,
            "chatLocalization" to spot.chatLocalization,
            "payoutRestriction" to spot.payoutRestriction,
            "payoutContentRequirement" to spot.payoutContentRequirement,
            "payoutContentType" to spot.payoutContentType,
            "verificationInstructions" to spot.verificationInstructions,
            "chatRestriction" to spot.chatRestriction,
            "spotImage" to spot.spotImage,
            "allowContent" to spot.allowContent,
            "moderateContent" to spot.moderateContent,
            "hasMarketplace" to spot.hasMarketplace,
            "hasWeNanoMarket" to spot.hasWeNanoMarket,
            "isMilestone" to spot.isMilestone,
            "spotIconImage" to spot.spotIconImage
        )
        db.collection("spots").document(spot.spotAccount)
            .update(spotData)
    }

    /**
     * Activates an inactive spot for a host
     * @param spotAccount Account of the spot
     **/
    fun activateSpot(spotAccount: String) {
        // Reactivating also clears removed, so a removed spot becomes visible again.
        val updatedVal = mapOf(
            "active" to true,
            "removed" to false
        )
        db.collection("spots").document(spotAccount)
            .update(updatedVal)
    }

    /**
     * Only spots that are inactive, not removed and hosted by the current user are returned.
     */
    fun getInactiveUserSpots(completion: (spots: ArrayList<Spot>) -> Unit) {
        val allSpotsForUser = ArrayList<Spot>()
        // With no user, no query runs and completion is never called.
        UserManager.user?.let { user ->
            val spotsQuery = db.collection("spots")
                .whereEqualTo("removed", false)
                .whereEqualTo("active", false)
                .whereEqualTo("hostedAccount", user.accountID)
            spotsQuery.get().addOnSuccessListener { docs ->
                inactiveUserSpotsListener(docs, allSpotsForUser, completion)
                // Helper method for adding inactive spots to the completion handler
            }
        }
    }

    /**
     * Queries all public spots page by page, completing with the spots gathered so far
     * after each page.
     **/
    fun executeQueryAndAddListeners(completion: (spots: List<Spot>) -> Unit) {
        val allSpots = ArrayList<Spot>()
        // Only spots marked isPublic are paged through.
        val initialSpotsQuery = db.collection("spots").whereEqualTo("isPublic", true)
        var completeLastDocumentSnapshot: DocumentSnapshot? = null
        var onSuccessListener: OnSuccessListener<QuerySnapshot>? = null
        var continueQuerying = false
        // Completion is called after every page with the list gathered so far, so callers receive
        // a growing list several times.
        onSuccessListener = OnSuccessListener { documents ->

            handleSpotsDocuments(documents, completion, allSpots)
            Log.d(TAG, "We are completing " + allSpots.size + " spots")
            completion(allSpots)
            if (documents.isEmpty) {
                continueQuerying = false
            } else {
                val lastDocumentSnapshot = documents.documents[documents.size() - 1]
                // A page ending on the same document as the one before means startAfter made no
                // progress, so querying stops instead of fetching the same page again.
                if (completeLastDocumentSnapshot == lastDocumentSnapshot) {
                    continueQuerying = false
                }
                completeLastDocumentSnapshot = lastDocumentSnapshot
            }

            // The next page begins after the last document seen so far, so each spot is read once
            // per pass.
            val spotsQuery: Query = initialSpotsQuery
                .startAfter(completeLastDocumentSnapshot!!)
            if (continueQuerying) {
                Log.d(TAG, "I should continue querying here")
                // The listener passes itself on to the next page's query, which is why it is held
                // in a var declared before it is assigned.
                onSuccessListener?.let { successListener ->
                    Log.d(TAG, "Now I am continuing")
                    executeQueryAndAddListeners(
                        successListener,
                        spotsQuery
                    )
                }
            } else {
                Log.d(TAG, "We are done querying")
            }
        }

        onSuccessListener?.let {
            executeQueryAndAddListeners(
                it,
                initialSpotsQuery
            )
        }

    }

    /**
     * Queries for all spots within firebase performing the success listener
     * @param onSuccessListener Success listener for when query is complete
     * @param spotsQuery Query for spots which we would like to receive
     **/
    internal fun executeQueryAndAddListeners(
        onSuccessListener: OnSuccessListener<QuerySnapshot>,
        spotsQuery: Query
    ) {

        spotsQuery.get()
            .addOnSuccessListener(onSuccessListener)
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(e: Exception) {
                    e.printStackTrace()
                    Log.e(TAG, e.message.toString())
                    Log.d(TAG, "Error querying firebase for nano spots")
                }
            })
    }
    /**
     * This returns as soon as the query has been started, not when it finishes. Results arrive
     * only through onSuccessListener.
     */
    suspend fun executeQuery(
        onSuccessListener: OnSuccessListener<QuerySnapshot>,
        spotsQuery: Query
    ) = withContext(Dispatchers.IO) {
        return@withContext executeQueryAndAddListeners(onSuccessListener, spotsQuery)
    }

    /**
     * Handles the completion from the database when looking for all spots
     * @param documents Document retrieved from within the query for parsing
     * @param completion Completion block with the spots array that were retrieved
     * @param allSpots Array of all spots to populate for completion
     **/
    internal fun handleSpotsDocuments(
        documents: QuerySnapshot,
        completion: (spots: List<Spot>) -> Unit,
        allSpots: ArrayList<Spot>
    ) {
        // An empty page completes right away.
        if (documents.isEmpty) {
            completion(allSpots)
        } else {
            getAllSpotsFromDocumentSnapshot(documents, allSpots)
        }
    }

    private fun getAllSpotsFromDocumentSnapshot(
        documents: QuerySnapshot,
        allSpots: ArrayList<Spot>
    ) {
        // A spot is kept if it is active, if this device's account hosts it, or if its timeEnds
        // (epoch seconds) is still ahead. For example, an inactive spot by another host with
        // timeEnds 1000 is kept at second 999 and dropped at second 1000.
        for (doc in documents.documents) {
            val tempSpot = getSpotInfoFromDB(doc)
            if (tempSpot.active) {
                allSpots.add(tempSpot)
            } else {
                if (tempSpot.hostAccount == WeNanoApp.sPrefs.account) {
                    allSpots.add(tempSpot)
                } else {
                    // Dividing by 1000 turns milliseconds into seconds to match timeEnds.
                    if (System.currentTimeMillis() / 1000 < tempSpot.timeEnds) {
                        allSpots.add(tempSpot)
                    }
                }
            }

        }
    }

    /**
     * Performs firebase query to get all active public spots that have not ended yet
     * @param completion Contains the active public spots
     **/
    fun getAllActivePublicSpots(completion: (List<Spot>) -> Unit) {
        val spots = ArrayList<Spot>()
        val spotsQuery = db.collection("spots")
            .whereEqualTo("isPublic", true)
            .whereEqualTo("active", true)
            .whereGreaterThan("timeEnds", System.currentTimeMillis()/1000)

        spotsQuery.get().addOnSuccessListener { documents ->
            allActivePublicSpotsListener(documents, spots, completion)
            // Helper method to add received spot information to completion handler
        }
    }

    /**
     * Performs firebase query to all expired public spots hosted by the user
     * @param completion Contains array of spots that are expired and public
     **/
    fun getExpiredUserSpots(completion: (List<Spot>) -> Unit) {
        // With no user, no query runs and completion is never called.
        UserManager.user?.let { user ->
            val spots = ArrayList<Spot>()
            val spotsQuery = db.collection("spots")
                .whereEqualTo("isPublic", true)
                .whereEqualTo("hostedAccount", user.accountID)
                .whereLessThan("timeEnds", System.currentTimeMillis() / 1000)
            spotsQuery.get().addOnSuccessListener { documents ->
                expiredUserSpotsListener(documents, spots, completion)
                // Helper method to retrieve all expired spots onto completion block
            }
        }
    }

    /**
     * Performs listener attacher for listening to specific spot which is received
     * @param account Account of the spot which needs listener
     * @param completion escaping completion block with data for completion
     **/
    fun listenToSpot(account: String, completion: (ListenerRegistration, Spot?, Error?) -> Unit) {
        // This stays null until addSnapshotListener returns.
        var listenReg: ListenerRegistration? = null

        val docRef = db.collection("spots").document(account)
        // The listener reads the registration when an event arrives, after it has been assigned
        listenReg = docRef.addSnapshotListener { snapshot, error ->
            spotListener(listenReg, completion).onEvent(snapshot, error)
        }
    }

    /**
     * Performs firebase query to get a spot by account address front
     * @param first First few characters of spot account
     * @param last Last few characters of the spot account
     **/
    fun getSpotByAccountTruncated(first: String, last: String, completion: (Spot?, String?) -> Unit) {
        // This range is a prefix match. '~' sorts after letters and digits, so for first "1ab" it
        // covers every spotAccount from just above "nano_1ab" up to "nano_1ab~". The exact string
        // "nano_1ab" itself falls outside the range.
        val frontWithNano = "nano_" + first
        Log.d("TRUNCS", "$frontWithNano $last")
        db.collection("spots")
            .whereGreaterThan("spotAccount", frontWithNano)
            .whereLessThanOrEqualTo("spotAccount", frontWithNano+"~")
            .get().addOnSuccessListener { docs ->
                spotByAccountTruncatedListener(last, docs, completion)
                // Helper method for listener
            }
    }

    /**
     * Checks if a user has already been payed out by this specific spot
     * @param androidID device id of the specific user
     * @param spot spot model which the user is attempting to pick up from
     * @param completion closure return object to check for existence and completions
     **/
    fun checkIfUserHadBeenPayedOut(androidID: String, spot: Spot, completion: (Boolean, String?, Double?) -> Unit) {
        val collectionRef = db.collection("spotPayOuts")
        // These starting values are handed to the helper by value, so its results reach the caller
        // only through completion.
        var userHadBeenPayedOut = false
        var userHadBalancePayedOut = ""

        // Newest payouts come first. Equality filters combined with orderBy on another field need
        // a composite index in Firestore.
        val spotsQuery = collectionRef
            .whereEqualTo("deviceID", androidID)
            .whereEqualTo("spotAccount", spot.spotAccount)
            .orderBy("payoutTime", Query.Direction.DESCENDING)

        val days: Double = 86000.0
        val currentTime = System.currentTimeMillis() / 1000

        spotsQuery.get().addOnSuccessListener { docs ->
            payedOutListener(userHadBeenPayedOut, userHadBalancePayedOut, docs, completion, spot, days, currentTime)
            // Helper method to parse the information into escaping completion
        }
    }

    /**
     * Checks firebase for all public spot payouts for one specific device
     * @param androidID Device ID which we are seeking payouts for
     * @param completion Escaping completion block for completing everything to the outside world
     **/
    fun getAllUserPayouts(androidID: String, completion: (ArrayList<SpotPayOut>) -> Unit) {

        val collectionRef = db.collection("spotPayOuts")
        val spotsQuery = collectionRef
            .whereEqualTo("deviceID", androidID)
            .whereEqualTo("isPublic", true) // Only receive public payouts
        val theCustomPayoutSpotWorks = ArrayList<SpotPayOut>()
        // The counter reaches the document count on the last iteration, so completion fires once,
        // after every payout has been added.
        var payoutIterator = 0
        // When the snapshot is null this returns without calling completion at all.
        spotsQuery.get().addOnSuccessListener(OnSuccessListener<QuerySnapshot?> { docs ->
            if (docs == null) {
                return@OnSuccessListener
            }
            if (docs.isEmpty) {
                completion(theCustomPayoutSpotWorks)
                return@OnSuccessListener
            }
            for (doc in docs.documents) {
                payoutIterator += 1
                val tempPayout = payoutFromDoc(doc)
                theCustomPayoutSpotWorks.add(tempPayout)
                // Completes once every payout document has been parsed
                if (payoutIterator == docs.documents.size) {
                    completion(theCustomPayoutSpotWorks)
                }
            }
        })
    }
    fun getAllPayoutsForSpot(spot: Spot, completion: (ArrayList<SpotPayOut>) -> Unit) {
        db.firestoreSettings = settings
        val collectionRef = db.collection("spotPayOuts")
        val spotsQuery = collectionRef.whereEqualTo("spotAccount", spot.spotAccount)
        val theCustomPayoutSpotWorks = ArrayList<SpotPayOut>()
        // The counter reaches the document count on the last iteration, so completion fires once,
        // after every payout has been added.
        var payoutIterator = 0

        spotsQuery.get()
            .addOnSuccessListener { documents ->
                if (documents.documents.isEmpty()) {
                    completion(theCustomPayoutSpotWorks)
                } else {
                    Log.d("PAYOUTS", "Gotten all payouts " + documents.documents.size)
                    for (doc in documents.documents) {
                        payoutIterator++
                        val tempPayout = payoutFromDoc(doc)
                        theCustomPayoutSpotWorks.add(tempPayout)
                        if (payoutIterator == documents.documents.size) {
                            completion(theCustomPayoutSpotWorks)
                        }
                    }
                }
            }
    }

    /**
     * The count is taken by fetching every payout document for the spot. Completion is called only
     * on success.
     */
    fun getSpotPayoutCount(spot: Spot, completion: (Int) -> Unit) {

        val spotPayoutQuery = db.collection("spotPayOuts").whereEqualTo("spotAccount", spot.spotAccount)
        spotPayoutQuery.get().addOnSuccessListener { docs ->
                spotPayoutCountListener(docs, completion)
                // Helper for completing size to completion block
            }
    }
}
