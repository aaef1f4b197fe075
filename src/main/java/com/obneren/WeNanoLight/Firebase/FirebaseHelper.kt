/*
 * Reads and writes the app's Firestore data: spots, payouts, people and contacts, users,
 * activities, transactions, businesses and promotions, chats, moderation, verification, media,
 * market items, charities and memberships. Each reader pulls fields one by one with a safe cast
 * and a fallback value, so a missing or mistyped field becomes a default rather than an error.
 * Writers build plain maps and call set, update or set with merge. Most methods are gated on
 * UserManager.user and report only through a success listener, so a failed read or a signed-out
 * user usually means the completion never runs. Live listeners keep their ListenerRegistration in
 * a shared holder and hand it back through the completion, so the caller can remove the listener.
 */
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
import android.os.Handler
import android.os.Looper
import com.google.android.libraries.maps.model.LatLng
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonPrimitive
import com.obneren.WeNanoLight.Business
import com.obneren.WeNanoLight.BusinessSpot
import com.obneren.WeNanoLight.Consts
import com.obneren.WeNanoLight.Helpers.CommonHelper
import com.obneren.WeNanoLight.Helpers.PendingBlock
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.Charity
import com.obneren.WeNanoLight.Models.Donor
import com.obneren.WeNanoLight.Models.Heat
import com.obneren.WeNanoLight.Models.ListenerManager
import com.obneren.WeNanoLight.Models.MarketItem
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.PrivateChat
import com.obneren.WeNanoLight.Models.Promotion
import com.obneren.WeNanoLight.Models.PromotionUser
import com.obneren.WeNanoLight.Models.Request
import com.obneren.WeNanoLight.Models.Shop
import com.obneren.WeNanoLight.Models.SpotChatSubscription
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.SpotReport
import com.obneren.WeNanoLight.Models.Transaction
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.VerificationRequest
import com.obneren.WeNanoLight.Models.spotSubscriber
import com.obneren.WeNanoLight.SpotMedia
import java.util.ArrayList
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * Holds no per-call state beyond its fields, so several instances can exist side by side;
 * getImageToActivity creates fresh ones for its person lookups. Every instance works on the same
 * Firestore handle taken from WeNanoApp.
 */
class FirebaseHelper {

    /**
     * Log tag used by the spot paging, ban listener and verification failure paths.
     */
    val TAG = "Firebase.kt"
    /**
     * Enables offline persistence with an unbounded local cache. In this class the settings are
     * applied to the database only by getAllPayoutsForSpot, just before its query.
     */
    val settings = FirebaseFirestoreSettings.Builder()
        .setPersistenceEnabled(true)
        .setCacheSizeBytes(FirebaseFirestoreSettings.CACHE_SIZE_UNLIMITED)
        .build()

    /**
     * Taken from WeNanoApp when the helper is built, so all instances share one Firestore client
     * and its local cache.
     */
    var db = WeNanoApp.db // Access Firestore database
    /**
     * Built once per helper from the application context, so it does not hold on to an Activity
     * context.
     */
    var nodeRequest = RPCApiHelper(WeNanoApp.instance.applicationContext)
    /**
     * Collection behind every activity read and write here (getAllActivities, listenToActivities,
     * addActivityToDB, updateActivityToDB, deleteRequestActivity).
     */
    private val activityRef: CollectionReference = db.collection("activities") // Reference to activities collection

    /**
     * Retrieves all relevant information from a spot in the database.
     * @param address String of the spot account which we want information for
     * @param completion The completion block with the spot that is returned
     **/
    fun getSpot(address: String, completion: (Spot) -> Unit) {
        // On failure SpotFailureListener hands on null, which this completion does not take, so
        // completion is called only on success.
        db.collection("spots").document(address).get()
            .addOnSuccessListener { doc ->
                SpotSuccessListener(completion).onSuccess(doc)
                // Companion functions for parsing the spot from the getSpot method
            }.addOnFailureListener { exception ->
                SpotFailureListener { spot -> spot?.let(completion) }.onFailure(exception)
            }
    }

    /**
     * Updates the firebase spot with updated values
     * @param spot updated spot
     **/
    fun updateSpot(spot: Spot) {
        // Only fields a host may edit are listed. Because update is used rather than set, stored
        // fields left out here, such as title, remainingAmount, encryptedSeed and nrOfPayouts,
        // keep their values. The geoPoint is written next to the separate latitude and longitude
        // fields so both forms describe the same place.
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
        // No listeners are attached, so a failed write, for example on a document that does not
        // exist (update then fails), is never reported to the caller.
        db.collection("spots").document(spot.spotAccount)
            .update(spotData)
    }

    /**
     * Activates an inactive spot for a host
     * @param spotAccount Account of the spot
     **/
    fun activateSpot(spotAccount: String) {
        // Clears removed together with setting active, so a spot that was removed also comes back
        // as a live spot.
        val updatedVal = mapOf(
            "active" to true,
            "removed" to false
        )
        // Update only, so the spot document must already exist; the outcome is not reported.
        db.collection("spots").document(spotAccount)
            .update(updatedVal)
    }

    /**
     * Lists the current user's spots that are inactive but not removed. With no signed-in user
     * nothing is queried and completion never runs.
     */
    fun getInactiveUserSpots(completion: (spots: ArrayList<Spot>) -> Unit) {
        // A fresh list for each call; InactiveUserSpotsListener receives it together with
        // completion.
        val allSpotsForUser = ArrayList<Spot>()
        // hostedAccount is matched against the user's accountID, so only spots this account hosts
        // qualify.
        UserManager.user?.let { user ->
            val spotsQuery = db.collection("spots")
                .whereEqualTo("removed", false)
                .whereEqualTo("active", false)
                .whereEqualTo("hostedAccount", user.accountID)
            // Only the success path is handled; if the query fails, completion is never called.
            spotsQuery.get().addOnSuccessListener { docs ->
                InactiveUserSpotsListener(allSpotsForUser, completion).onSuccess(docs)
                // Helper method for adding inactive spots to the completion handler
            }
        }
    }

    /**
     * Queries all public spots page by page, completing with the spots gathered so far
     * after each page.
     **/
    fun executeQueryAndAddListeners(completion: (spots: List<Spot>) -> Unit) {
        // One list gathers spots across every result set, and the same list object is handed to
        // completion each time, so callers see it grow between calls.
        val allSpots = ArrayList<Spot>()
        // Base query for public spots; the paging cursor is applied on top of it for later
        // queries.
        val initialSpotsQuery = db.collection("spots").whereEqualTo("isPublic", true)
        // Cursor shared by every run of the listener below: it keeps the last document of the
        // previous result set between runs.
        var completeLastDocumentSnapshot: DocumentSnapshot? = null
        // Declared before it is built so the lambda can refer to itself when it starts the next
        // query.
        var onSuccessListener: OnSuccessListener<QuerySnapshot>? = null
        // Decides, after each result set, whether a follow-up query is started from the cursor.
        var continueQuerying = false
        // Runs for each result set: parses into allSpots, reports the running total, moves the
        // cursor, then may start the next query.
        onSuccessListener = OnSuccessListener { documents ->

            handleSpotsDocuments(documents, {}, allSpots)
            // Logs the running total of spots gathered so far, not the size of this result set.
            Log.d(TAG, "We are completing " + allSpots.size + " spots")
            // Called after every result set with the whole accumulated list, including spots from
            // earlier sets.
            completion(allSpots)
            // An empty result set means there is nothing past the cursor.
            if (documents.isEmpty) {
                continueQuerying = false
            } else {
                // The last document of this result set becomes the cursor for startAfter.
                val lastDocumentSnapshot = documents.documents[documents.size() - 1]
                // If the last document equals the previous cursor, the query returned nothing new,
                // so querying stops.
                if (completeLastDocumentSnapshot == lastDocumentSnapshot) {
                    continueQuerying = false
                }
                // Saved for the next run of the listener and for building the follow-up query
                // below.
                completeLastDocumentSnapshot = lastDocumentSnapshot
            }

            // With a cursor the next query starts after it; before any cursor exists the base
            // query is used unchanged.
            val spotsQuery: Query = completeLastDocumentSnapshot?.let { initialSpotsQuery.startAfter(it) }
                ?: initialSpotsQuery
            // When set, the same listener object is reused for the next query, so results keep
            // flowing into allSpots.
            if (continueQuerying) {
                Log.d(TAG, "I should continue querying here")
                onSuccessListener?.let { successListener ->
                    Log.d(TAG, "Now I am continuing")
                    executeQueryAndAddListeners(
                        successListener,
                        spotsQuery
                    )
                }
            } else {
                // Logged once querying ends for this call.
                Log.d(TAG, "We are done querying")
            }
        }

        // onSuccessListener was assigned just above, so let always runs here and starts the first
        // query with the base query.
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

        // Starts the query and returns at once; results arrive through onSuccessListener. A
        // failure is only printed and logged, so the listener never runs and any paging chain
        // stops there.
        spotsQuery.get()
            .addOnSuccessListener(onSuccessListener)
            .addOnFailureListener(object : OnFailureListener {
                // Logs the stack trace and message; nothing is passed back to callers.
                override fun onFailure(e: Exception) {
                    e.printStackTrace()
                    Log.e(TAG, e.message.toString())
                    Log.d(TAG, "Error querying firebase for nano spots")
                }
            })
    }
    /**
     * Switches to Dispatchers.IO before starting the query. Since get() only starts an
     * asynchronous task, this function returns once the query is started, not when its results
     * arrive.
     */
    suspend fun executeQuery(
        onSuccessListener: OnSuccessListener<QuerySnapshot>,
        spotsQuery: Query
    ) = withContext(Dispatchers.IO) {
        // Returns Unit from the non-suspending overload.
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
        // With no documents the list is handed on as it is. With documents the spots are added to
        // allSpots and completion is not called, so that caller must report the list itself.
        if (documents.isEmpty) {
            completion(allSpots)
        } else {
            // Fills allSpots in place, so the caller's list holds the new spots once this returns.
            getAllSpotsFromDocumentSnapshot(documents, allSpots)
        }
    }

    /**
     * Keeps active spots, the current device's own inactive spots, and other inactive spots whose
     * end time is still ahead.
     */
    private fun getAllSpotsFromDocumentSnapshot(
        documents: QuerySnapshot,
        allSpots: ArrayList<Spot>
    ) {
        // Spots are added in the order the query returned them.
        for (doc in documents.documents) {
            // Parsed with the companion parser, so missing fields take its defaults.
            val tempSpot = getSpotInfoFromDB(doc)
            // Active spots are always kept, whoever hosts them.
            if (tempSpot.active) {
                allSpots.add(tempSpot)
            } else {
                // Inactive spots hosted by the account stored in shared preferences stay visible
                // to their host.
                if (tempSpot.hostAccount == WeNanoApp.sPrefs.account) {
                    allSpots.add(tempSpot)
                } else {
                    // Times are compared in whole seconds. Example: an inactive spot of another
                    // host with timeEnds equal to now plus 3600 is kept; with timeEnds equal to
                    // now minus 1 it is dropped.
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
        // A fresh list for each call; GetAllActivePublicSpotsListener receives it together with
        // completion.
        val spots = ArrayList<Spot>()
        // Three filters: public, active, and an end time later than the current time in seconds.
        // The cut-off is fixed when the query is built.
        val spotsQuery = db.collection("spots")
            .whereEqualTo("isPublic", true)
            .whereEqualTo("active", true)
            .whereGreaterThan("timeEnds", System.currentTimeMillis()/1000)

        // Only the success path is handled; if the query fails, completion never runs.
        spotsQuery.get().addOnSuccessListener { documents ->
            GetAllActivePublicSpotsListener(completion, spots).onSuccess(documents)
            // Helper method to add received spot information to completion handler
        }
    }

    /**
     * Performs firebase query to all expired public spots hosted by the user
     * @param completion Contains array of spots that are expired and public
     **/
    fun getExpiredUserSpots(completion: (List<Spot>) -> Unit) {
        // With no signed-in user nothing is queried and completion never runs.
        UserManager.user?.let { user ->
            val spots = ArrayList<Spot>()
            // The user's public spots whose end time, in seconds, is already past.
            val spotsQuery = db.collection("spots")
                .whereEqualTo("isPublic", true)
                .whereEqualTo("hostedAccount", user.accountID)
                .whereLessThan("timeEnds", System.currentTimeMillis() / 1000)
            // ExpiredUserSpotsListener receives both the completion and the list to fill.
            spotsQuery.get().addOnSuccessListener { documents ->
                ExpiredUserSpotsListener(completion, spots).onSuccess(documents)
                // Helper method to retrieve all expired spots onto completion block
            }
        }
    }

    /**
     * Performs listener attacher for listening to specific spot which is received
     * @param account Account of the spot which needs listener
     * @param completion escaping completion block with data for completion
     **/
    fun listenToSpot(account: String, completion: (ListenerRegistration?, Spot?, Error?) -> Unit) {
        // Ref.ObjectRef is used as a mutable box, so the listener and this method share one slot
        // for the registration.
        val listenReg = Ref.ObjectRef<ListenerRegistration?>()

        // A single document is watched, so completion can run again each time this spot changes.
        val docRef = db.collection("spots").document(account)
        // The listener reads the registration when an event arrives, after it has been assigned
        listenReg.element = docRef.addSnapshotListener(SpotEventListener(completion, listenReg))
    }

    /**
     * Performs firebase query to get a spot by account address front
     * @param first First few characters of spot account
     * @param last Last few characters of the spot account
     **/
    fun getSpotByAccountTruncated(first: String, last: String, completion: (Spot?, String?) -> Unit) {
        // Prefixes the given characters with "nano_" so the range query below matches whole spot
        // accounts that start with them.
        val frontWithNano = "nano_" + first
        // Debug log of the prefix and suffix being searched.
        Log.d("TRUNCS", "$frontWithNano $last")
        // The range from the prefix (exclusive) to the prefix plus "~" (inclusive) selects strings
        // that begin with the prefix, because "~" sorts after digits and letters. Example: first
        // "3ab" gives the range from "nano_3ab" to "nano_3ab~". The suffix is handed to the
        // listener along with completion.
        db.collection("spots")
            .whereGreaterThan("spotAccount", frontWithNano)
            .whereLessThanOrEqualTo("spotAccount", frontWithNano+"~")
            .get().addOnSuccessListener { docs ->
                SpotByAccountTruncatedSuccessListener(last, completion).onSuccess(docs)
                // Helper method for listener
            }
    }

    /**
     * Checks if a user has already been payed out by this specific spot
     * @param androidID device id of the specific user
     * @param spot spot model which the user is attempting to pick up from
     * @param completion closure return object to check for existence and completions
     **/
    fun checkIfUserHadBeenPayedOut(androidID: String, spot: Spot, completion: (Boolean, String, Double) -> Unit) {
        // Every payout, public or not, is stored in this one collection.
        val collectionRef = db.collection("spotPayOuts")
        // These starting values are handed to the helper, and its results reach the caller only
        // through completion.
        val userHadBeenPayedOut = Ref.BooleanRef()
        // Typed Any? so the listener may store either text or a number here; it starts as an empty
        // string.
        val userHadBalancePayedOut = Ref.ObjectRef<Any?>()
        userHadBalancePayedOut.element = ""

        // This device's payouts from this spot, newest first, so the first document is the most
        // recent payout.
        val spotsQuery = collectionRef
            .whereEqualTo("deviceID", androidID)
            .whereEqualTo("spotAccount", spot.spotAccount)
            .orderBy("payoutTime", Query.Direction.DESCENDING)

        // Seconds in one day, kept as Double for the waiting-period arithmetic in the listener.
        val days: Double = 86400.0
        // Current time in whole seconds, fixed before the query runs.
        val currentTime = System.currentTimeMillis() / 1000

        // All the inputs go to UserPayedOutListener, which calls completion; nothing happens if
        // the query fails.
        spotsQuery.get().addOnSuccessListener { docs ->
            UserPayedOutListener(userHadBeenPayedOut, userHadBalancePayedOut, completion, spot, days, currentTime).onSuccess(docs)
            // Helper method to parse the information into escaping completion
        }
    }

    /**
     * Checks firebase for all public spot payouts for one specific device
     * @param androidID Device ID which we are seeking payouts for
     * @param completion Escaping completion block for completing everything to the outside world
     **/
    fun getAllUserPayouts(androidID: String, completion: (ArrayList<SpotPayOut>) -> Unit) {

        // Payouts are read from the shared payout collection.
        val collectionRef = db.collection("spotPayOuts")
        // Matches on device ID, not on account, so payouts from every account used on this device
        // are included.
        val spotsQuery = collectionRef
            .whereEqualTo("deviceID", androidID)
            .whereEqualTo("isPublic", true) // Only receive public payouts
        // A fresh list for each call, returned through completion.
        val theCustomPayoutSpotWorks = ArrayList<SpotPayOut>()
        // Counts parsed documents so completion runs once, after the final document.
        var payoutIterator = 0
        spotsQuery.get().addOnSuccessListener(OnSuccessListener<QuerySnapshot?> { docs ->
            if (docs == null) {
                return@OnSuccessListener
            }
            // An empty result is reported at once as an empty list.
            if (docs.isEmpty) {
                completion(theCustomPayoutSpotWorks)
                return@OnSuccessListener
            }
            for (doc in docs.documents) {
                // Incremented before the comparison below, so it equals the document count on the
                // last pass.
                payoutIterator += 1
                // Parsed with payoutFromDoc, which fills defaults for missing fields.
                val tempPayout = payoutFromDoc(doc)
                theCustomPayoutSpotWorks.add(tempPayout)
                // Completes once every payout document has been parsed
                if (payoutIterator == docs.documents.size) {
                    // Runs once, on the final document, with every payout added.
                    completion(theCustomPayoutSpotWorks)
                }
            }
        })
    }
    /**
     * Every payout made by one spot, public or not, since only spotAccount is filtered.
     */
    fun getAllPayoutsForSpot(spot: Spot, completion: (ArrayList<SpotPayOut>) -> Unit) {
        // Assigns this helper's persistence and cache settings to the shared database before the
        // query.
        db.firestoreSettings = settings
        val collectionRef = db.collection("spotPayOuts")
        // Filters on spotAccount only, unlike getAllUserPayouts, which also requires isPublic.
        val spotsQuery = collectionRef.whereEqualTo("spotAccount", spot.spotAccount)
        // A fresh list for each call, returned through completion.
        val theCustomPayoutSpotWorks = ArrayList<SpotPayOut>()
        // Counter compared with the document count so completion runs once, on the last document.
        var payoutIterator = 0

        spotsQuery.get()
            .addOnSuccessListener { documents ->
                if (documents.documents.isEmpty()) {
                    completion(theCustomPayoutSpotWorks)
                } else {
                    // Debug log of how many payout documents came back.
                    Log.d("PAYOUTS", "Gotten all payouts " + documents.documents.size)
                    for (doc in documents.documents) {
                        payoutIterator++
                        val tempPayout = payoutFromDoc(doc)
                        theCustomPayoutSpotWorks.add(tempPayout)
                        // Fires only on the final document, with the whole list.
                        if (payoutIterator == documents.documents.size) {
                            completion(theCustomPayoutSpotWorks)
                        }
                    }
                }
            }
    }

    /**
     * Counts the payout documents a spot has made; SpotPayoutCountSuccessListener hands the count
     * to completion.
     */
    fun getSpotPayoutCount(spot: Spot, completion: (Int) -> Unit) {

        // The count comes from fetching every matching document, so it grows with the number of
        // payouts.
        val spotPayoutQuery = db.collection("spotPayOuts").whereEqualTo("spotAccount", spot.spotAccount)
        spotPayoutQuery.get().addOnSuccessListener { docs ->
                SpotPayoutCountSuccessListener(completion).onSuccess(docs)
                // Helper for completing size to completion block
            }
    }

    // Turns Firestore documents into shops, payouts and people, and reads or writes
    // the shop and people collections.
    fun payoutFromDoc(payoutDoc: DocumentSnapshot) : SpotPayOut {

        // Each field uses a safe cast with a default, so a missing field or one of another type
        // yields the default rather than an exception.
        val spotAccount = payoutDoc["spotAccount"] as? String ?: ""
        val hostAccount = payoutDoc["hostAccount"] as? String ?: ""
        val account = payoutDoc["account"] as? String ?: ""
        // A missing type is read as "payout".
        val type = payoutDoc["type"] as? String ?: "payout"
        // A missing isPublic counts as public.
        val isPublic = payoutDoc["isPublic"] as? Boolean ?: true
        val payout = payoutDoc["payout"] as? String ?: "0.0"
        val payoutHash = payoutDoc["payoutHash"] as? String ?: ""
        // Only a stored Long is accepted; any other type gives 0.
        val payoutTime = payoutDoc["payoutTime"] as? Long ?: 0L
        val deviceID = payoutDoc["deviceID"] as? String ?: ""
        // Distance and range are read as Long only; other numeric types give 0.
        val distanceWhenPayed = payoutDoc["distanceWhenPayed"] as? Long ?: 0L
        val spotRange = payoutDoc["spotRange"] as? Long ?: 0L
        // Coordinates are stored as text and parsed below; missing values give 0.0.
        val latitude = payoutDoc["latitude"] as? String ?: "0.0"
        val longitude = payoutDoc["longitude"] as? String ?: "0.0"
        val location = LatLng(latitude.toDouble(), longitude.toDouble())

        // Builds the model with the amount parsed from its text form.
        return SpotPayOut(spotAccount, hostAccount, account, type, payout.toDouble(), payoutHash, payoutTime, location, distanceWhenPayed, spotRange, deviceID, isPublic)

    }

    /**
     * Lists shops that are both active and approved.
     */
    fun getAllActiveShops(completion: (ArrayList<Shop>) -> Unit) {
        // A fresh list for each call, handed to completion once filled.
        val allShops: ArrayList<Shop> = arrayListOf()

        // 1. Get all Shops
        val allShopsQuery = db.collection("shops")
            .whereEqualTo("isActive", true)
            .whereEqualTo("isApproved", true)
        // Only success is handled; if the query fails, completion never runs.
        allShopsQuery.get()
            .addOnSuccessListener {shopDocs ->
                if (shopDocs != null) {
                    // An empty result is reported right away as an empty list.
                    if (shopDocs.isEmpty) {
                        completion(allShops)
                    } else {
                        // Counts documents so completion runs once, after the last one is added.
                        var index = 0
                        // Number of shop documents; completion fires when index reaches it.
                        val shopCount = shopDocs.size()
                        // Shops are added in query order.
                        for (shopDoc in shopDocs.documents) {
                            index += 1
                            // Parsed with shopFromDoc, so missing fields take defaults.
                            val shop = this.shopFromDoc(shopDoc)
                            allShops.add(shop)
                            // Completion fires on the final document only.
                            if (index == shopCount) { completion(allShops) }
                        }
                    }
                } else { completion(allShops) }
            }
    }

    /**
     * Builds a Shop from one document, falling back to "" or false for missing fields.
     */
    fun shopFromDoc(shopDoc: DocumentSnapshot): Shop {
        val shopID = shopDoc["shopID"] as? String ?: ""
        val userID = shopDoc["userID"] as? String ?: ""
        val title = shopDoc["title"] as? String ?: ""
        val description = shopDoc["description"] as? String ?: ""
        val email = shopDoc["email"] as? String ?: ""
        val category = shopDoc["category"] as? String ?: ""
        // Coordinates are accepted only as Double; a whole number stored as Long falls back to
        // 0.0, unlike the Number reads used for people.
        val latitude = shopDoc["latitude"] as? Double ?: 0.0
        val longitude = shopDoc["longitude"] as? Double ?: 0.0
        val address = shopDoc["address"] as? String ?: ""
        val city = shopDoc["city"] as? String ?: ""
        val country = shopDoc["country"] as? String ?: ""
        // Missing flags read as false: closed, inactive and not approved.
        val isOpen = shopDoc["isOpen"] as? Boolean ?: false
        val isActive = shopDoc["isActive"] as? Boolean ?: false
        val isApproved = shopDoc["isApproved"] as? Boolean ?: false
        val account = shopDoc["account"] as? String ?: ""
        // Latitude and longitude are combined into one LatLng for the model.
        val shop = Shop(shopID, userID, title, description, email, category, LatLng(latitude, longitude), address, city, country, isOpen, isActive, isApproved, account)

        return shop
    }

    /**
     * Completes with the parsed person, or with null when the document does not exist; if the read
     * fails, completion never runs.
     */
    fun getPersonFromDB(accountID: String, completion: (Person?) -> Unit) {

        // People documents are keyed by account ID.
        db.collection("people")
            .document(accountID)
            .get()
            .addOnSuccessListener { personDoc ->
                if (personDoc != null && personDoc.exists()) {
                    // Parsed with getPersonDoc, which supplies defaults for missing fields.
                    val person = getPersonDoc(personDoc)
                    completion(person)
                } else {
                    // A missing document gives null instead of a default person.
                    completion(null)
                }
            }
    }

    /**
     * Builds a Person from a people document, with defaults for missing fields.
     */
    fun getPersonDoc(personDoc: DocumentSnapshot) : Person {
        val nickname = personDoc["nickname"] as? String ?: ""
        val account = personDoc["account"] as? String ?: ""
        val status = personDoc["status"] as? String ?: ""
        // A missing sharedProfile counts as shared, while a missing sharedLocation counts as not
        // shared.
        val sharedProfile = personDoc["sharedProfile"] as? Boolean ?: true
        val sharedLocation = personDoc["sharedLocation"] as? Boolean ?: false
        // Read as Number so both Long and Double coordinates are accepted; a missing value gives
        // 0.0.
        val latitude = personDoc["latitude"] as? Number ?: 0.0
        val longitude = personDoc["longitude"] as? Number ?: 0.0
        val headBlock = personDoc["headBlock"] as? String ?: ""
        val country = personDoc["country"] as? String ?: ""
        val verified = personDoc["verified"] as? Boolean ?: false
        val spender = personDoc["spender"] as? Boolean ?: false
        // Registration time is also read as any Number and turned into Double below.
        val timeRegistered = personDoc["timeRegistered"] as? Number ?: 0.0
        val useAvatar = personDoc["useAvatar"] as? Boolean ?: false
        val avatarID = personDoc["avatar"] as? String ?: ""
        val imageSmall = personDoc["imageSmall"] as? String ?: ""
        val imageBig = personDoc["imageBig"] as? String ?: ""
        // Missing coordinates give a location of 0.0, 0.0.
        val location = LatLng(latitude.toDouble(), longitude.toDouble())
        // The seventh constructor argument is fixed at 0 rather than read from the document.
        val person = Person(account, nickname, status, sharedProfile, sharedLocation, location, 0, headBlock, country, verified, spender, timeRegistered.toDouble(), useAvatar, avatarID, imageSmall, imageBig)
        return person
    }

    /**
     * Writes a complete people document keyed by account and reports success as true or failure as
     * false.
     */
    fun addPersonToDB(person: Person, completion: (Boolean) -> Unit) {
        // The document is keyed by account ID, the key getPersonFromDB reads.
        val newPerson = db.collection("people")

        // nicknameLowerCased is written next to nickname so usernameTaken and getSearchedPeople
        // can match names without regard to case.
        val personToAdd = mapOf(
            "nickname" to person.nickName,
            "nicknameLowerCased" to person.nickName.lowercase(),
            "account" to person.account,
            "status" to person.status,
            "sharedProfile" to person.sharedProfile,
            "sharedLocation" to person.sharedLocation,
            "latitude" to (person.location?.latitude ?: 0.0),
            "longitude" to (person.location?.longitude ?: 0.0),
            "headBlock" to person.headBlock,
            "country" to person.country,
            "verified" to person.verified,
            "spender" to person.spender,
            "timeRegistered" to person.timeRegistered,
            "useAvatar" to person.useAvatar,
            "avatar" to person.avatarKey,
            "imageSmall" to person.imageSmall,
            "imageBig" to person.imageBig
        )

        // set replaces any existing document for this account as a whole.
        newPerson.document(person.account)
            .set(personToAdd)
            .addOnSuccessListener { completion(true) }
            .addOnFailureListener {
                // Any write failure becomes false; the exception itself is not passed on.
                completion(false)
            }
    }

    /**
     * Writes the editable profile fields of an existing person.
     */
    fun updatePersonToDB(person: Person) {
        // Same collection and key as addPersonToDB.
        val updatePerson = db.collection("people")

        // account, location and timeRegistered are left out, so they keep their stored values;
        // nicknameLowerCased is rewritten so name searches keep matching.
        val personToUpdate = mapOf(
            "nickname" to person.nickName,
            "nicknameLowerCased" to person.nickName.lowercase(),
            "status" to person.status,
            "sharedProfile" to person.sharedProfile,
            "sharedLocation" to person.sharedLocation,
            "headBlock" to person.headBlock,
            "country" to person.country,
            "verified" to person.verified,
            "spender" to person.spender,
            "useAvatar" to person.useAvatar,
            "avatar" to person.avatarKey,
            "imageSmall" to person.imageSmall,
            "imageBig" to person.imageBig,
        )

        // update fails on a missing document, and that failure is not reported.
        updatePerson.document(person.account)
            .update(personToUpdate)
    }

    /**
     * Writes only the person's coordinates.
     */
    fun updatePersonLocationToDB(person: Person) {
        val updatePerson = db.collection("people")

        // Debug log for each location write.
        Log.d("LOCATIONSHARING", "we are updating the location")


        // A null location is stored as 0.0, 0.0, just as addPersonToDB does.
        val updateLocationForPerson = mapOf(
            "latitude" to (person.location?.latitude ?: 0.0),
            "longitude" to (person.location?.longitude ?: 0.0)
        )

        // update only, so the people document must already exist.
        updatePerson.document(person.account)
            .update(updateLocationForPerson)
    }


    // MARK: - FUNCTIONS - REGISTER USERNAME

    fun usernameTaken(userName: String, completion: (Boolean) -> Unit) {
        // Usernames are checked against the people collection.
        val usersCollection = db.collection("people")

        // Compares the lowercased input with the lowercased stored nickname, so "Alice" and
        // "alice" collide.
        val usernameTakenQuery = usersCollection.whereEqualTo("nicknameLowerCased", userName.lowercase())

        usernameTakenQuery.get()
            .addOnSuccessListener { users ->
                if (users != null) {
                    // Passes false when no one holds the lowercased name, meaning the name is free.
                    // Passes true when the name is taken or the query fails.
                    completion(!users.isEmpty)
                } else {
                    // A null snapshot is treated as taken.
                    completion(true)
                }
            }
            .addOnFailureListener {
                // Failure is treated as taken, so the name is not offered as free when the check
                // did not run.
                completion(true)
            }
    }

    // MARK: - FUNCTIONS - SEARCH USERS
    fun getAllPeople(limit: Long, completion: (ArrayList<Person>) -> Unit) {

        // Without a signed-in user nothing is queried and completion never runs.
        if (UserManager.user != null)  {
            // Read again after the null check to get the current user's account, which is then
            // left out of the results.
            val myPeoplePubKey = UserManager.user!!.accountID

            // A fresh list for each call, returned through completion.
            val allPeople: ArrayList<Person> = arrayListOf()
            // 1. Get all people sharing their profile
            val allPeopleQuery = db.collection("people")
                .whereEqualTo("sharedProfile", true)
                .limit(100)

            // Only success is handled; if the query fails, completion never runs.
            allPeopleQuery.get()
                .addOnSuccessListener {peopleDocs ->
                    if (peopleDocs != null) {
                        // An empty result is reported right away.
                        if (peopleDocs.isEmpty) {
                            completion(allPeople)
                        } else {
                            // Counts documents so completion runs once, on the last one.
                            var index = 0
                            val peopleCount = peopleDocs.size()
                            for (peopleDoc in peopleDocs.documents) {
                                index += 1
                                val person = this.getPersonDoc(peopleDoc)
                                // The current user's own document is skipped, but if it is the
                                // last document, completion still runs there.
                                if (person.account == myPeoplePubKey) {
                                    if (index == peopleCount) {
                                        // Fires when the skipped own document happens to be the
                                        // final one.
                                        completion(allPeople)
                                        break
                                    }
                                } else {
                                    // Everyone else is added in query order.
                                    allPeople.add(person)
                                    if (index == peopleCount) {
                                        // The break follows completion on the final document,
                                        // which ends the loop anyway.
                                        completion(allPeople)
                                        break
                                    }
                                }
                            }
                        }
                    } else { completion(allPeople) }
                }
        }
    }

    // MARK: - FUNCTIONS - SEARCH DIRECTORY USERS
    fun getSearchedPeople(searchTerm: String, completion: (ArrayList<Person>) -> Unit) {

        // Without a signed-in user nothing is queried and completion never runs.
        if (UserManager.user != null) {

            // The user's own account is left out of the search results.
            val myPeoplePubKey = UserManager.user!!.accountID

            // A fresh list for each call, returned through completion.
            val allPeople: ArrayList<Person> = arrayListOf()
            // 1. Get all people whose nickname starts with the search term
            val allPeopleQuery = db.collection("people")
                .whereGreaterThanOrEqualTo("nicknameLowerCased", searchTerm)
                .whereLessThan("nicknameLowerCased", searchTerm + "~")
                .whereEqualTo("sharedProfile", true)
                .limit(100)

            // Only success is handled; if the query fails, completion never runs.
            allPeopleQuery.get()
                .addOnSuccessListener { peopleDocs ->
                    if (peopleDocs != null) {
                        // No matches gives an empty list right away.
                        if (peopleDocs.isEmpty) {
                            completion(allPeople)
                        } else {
                            // Counts documents so completion runs once, after the last document.
                            var index = 0
                            val peopleCount = peopleDocs.size()
                            for (peopleDoc in peopleDocs.documents) {
                                index += 1
                                val person = this.getPersonDoc(peopleDoc)
                                // The user's own profile is skipped, yet completion still fires if
                                // it was the last document.
                                if (person.account == myPeoplePubKey) {
                                    if (index == peopleCount) {
                                        completion(allPeople)
                                        break
                                    }
                                } else {
                                    // Other matching people are kept in query order.
                                    allPeople.add(person)
                                    if (index == peopleCount) {
                                        completion(allPeople)
                                        break

                                    }
                                }
                            }
                        }
                    } else {
                        // A null snapshot is reported as an empty list.
                        completion(allPeople)
                    }
                }
        }

    }

    // Private constants for Firestore collections
    private val USERS_COLLECTION = "users"
    /**
     * Collection written by addLightUserTofb, separate from the full users collection.
     */
    private val USERS_LIGHT_COLLECTION = "usersLight"
    /**
     * Same collection as the activityRef field.
     */
    private val ACTIVITY_COLLECTION = "activities"
    /**
     * Collection for the people documents read and written throughout this class.
     */
    private val PEOPLE_COLLECTION = "people"



    // MARK: People Functions

    fun getNearbyPeople(userLocation: LatLng, completion: (ArrayList<Person>) -> Unit) {
        // With no signed-in user the method returns without calling completion.
        val userAccount = UserManager.user ?: return

        // A fresh list for each call, returned through completion.
        val nearbyPeople = arrayListOf<Person>()
        // Only people who share their location are fetched; the distance check happens on the
        // device.
        val peopleInFB = db.collection(PEOPLE_COLLECTION).whereEqualTo("sharedLocation", true)

        peopleInFB.get().addOnSuccessListener { documentSnapshot ->
            if (documentSnapshot == null) {
                completion(nearbyPeople)
                return@addOnSuccessListener
            }
            // No sharing users gives an empty list right away.
            if (documentSnapshot.isEmpty) {
                completion(nearbyPeople)
                return@addOnSuccessListener
            }

            // Counts documents so completion runs once, after the last one is checked.
            var index = 0
            for (document in documentSnapshot.documents) {
                index += 1
                // Coordinates are accepted only as Double; other types fall back to 0.0.
                val lat = document.get("latitude") as? Double ?: 0.0
                val lng = document.get("longitude") as? Double ?: 0.0
                val otherUserLocation = LatLng(lat, lng)
                // The distance comes from CommonHelper.distanceBetween and may be null.
                val distance = CommonHelper.distanceBetween(userLocation, otherUserLocation)

                // Null distances are skipped; only people closer than 500.0, in the units
                // distanceBetween returns, are kept.
                if (distance != null && distance < 500.0) {
                    // The whole document is parsed only for people within range.
                    val nearPerson = getPersonDoc(document)
                    // The user's own entry is dropped.
                    if (nearPerson.account != userAccount.accountID) {
                        nearbyPeople.add(nearPerson)
                    }
                }

                // Completion fires once the last document has been checked
                if (index == documentSnapshot.documents.size) completion(nearbyPeople)

            }
        }

    }

    /**
     * Starts the location upload loop for the signed-in user; with no user it does nothing.
     */
    fun updateLocationToFb(

    ) {

        // The signed-in user is handed to both the action and the runnable.
        val user = UserManager.user ?: return

        // Bound to the calling thread's looper, so the runnable runs on that thread.
        val handler = Handler(Looper.myLooper())

        // The action receives this helper and the user; the runnable below triggers it.
        val updateLocationListener = UpdateLocationAction(this, user)
        // Posted once here; the runnable gets the handler too.
        handler.post(UpdateLocationRunnable(user, updateLocationListener, handler))
    }

    /**
     * Starts the location-profile runnable on the app-wide handler.
     */
    fun addLocationToLocationProfile() {
        // Debug marker logged when this starts.
        Log.d("LocationProfile", "0")
        // The listener receives this helper so it can call back into its Firestore methods.
        val addLocationToLocationProfileListener = LocationProfileListener(this)
        // Stored in the app-wide field WeNanoApp.locationTimer, so other code can reach the
        // running runnable through it.
        WeNanoApp.locationTimer = LocationProfileRunnable(addLocationToLocationProfileListener)
        // Posted on WeNanoApp.handler rather than on a handler made here.
        WeNanoApp.handler.post(WeNanoApp.locationTimer)
    }

    /**
     * With no signed-in user the method returns without calling completion.
     */
    fun getAllContacts(completion: (ArrayList<Person>) -> Unit) {
        val userAccount = UserManager.user ?: return

        // GET ALL USER'S CONTACTS
        val peopleRef = db.collection(PEOPLE_COLLECTION)
        // Contacts live in a subcollection under the user's own people document.
        val contacts = peopleRef.document(userAccount.accountID).collection(
            "contacts")
        // The list to fill is handed to GetAllContactsListener along with completion.
        var contactsList = arrayListOf<Person>()
        // peopleRef goes to the listener too, together with this helper.
        contacts.get().addOnSuccessListener (GetAllContactsListener(this, completion, contactsList, peopleRef))
    }

    // Save contact in database
    fun addContactToUser(contactAccount: String) {
        // With no signed-in user nothing is written.
        val userAccount = UserManager.user ?: return

        // The mirror entry: the user's document inside the other person's contacts, whose presence
        // the listener checks.
        val otherPartyContact = db.collection(PEOPLE_COLLECTION).document(contactAccount).collection(
            "contacts").document(userAccount.accountID)

        // The user's own contacts subcollection.
        val contacts = db.collection(PEOPLE_COLLECTION).document(userAccount.accountID).collection(
            "contacts")
        // Written without waiting: mutual starts false and the transaction total starts at 0.0.
        // set replaces any existing entry, so mutual is reset on a repeat add.
        contacts.document(contactAccount)
            .set(mapOf(
                "account" to contactAccount,
                "mutual" to false,
                "recentTransaction" to 0.0
            ))

        // Sends the "added you" activity, which notifyAboutContact creates only once per pair.
        notifyAboutContact(contactAccount)

        // Reads the other side's entry; AddContactToUserListener receives both references and the
        // contact account.
        otherPartyContact.get().addOnSuccessListener (AddContactToUserListener(otherPartyContact, contacts, contactAccount))
    }

    /**
     * Creates a contact activity for the added person unless one from this sender to this receiver
     * exists.
     */
    fun notifyAboutContact(contactAccount: String) {
        // With no signed-in user nothing is checked or written.
        val userAccount = UserManager.user ?: return
        // Authorize send if an activity for notifying they added each other doesn't exist already
        db.collection(ACTIVITY_COLLECTION)
            .whereEqualTo("type", "contact").whereEqualTo("sender", userAccount.accountID)
            .whereEqualTo("receiver", contactAccount).get().addOnSuccessListener { documents ->
                if (documents != null && !documents.isEmpty) {
                    // Debug log when a duplicate is skipped.
                    Log.d("CONTACT", "An activity about adding as contact already exists")
                } else {

                    // A random UUID keys the new activity. The third argument, contactAccount, is
                    // the owner account, so it appears in the receiver's activity list; the time
                    // is seconds as a Double.
                    val activity = Activity(
                        UUID.randomUUID().toString(),
                        "",
                        contactAccount,
                        "contact",
                        userAccount.accountID,
                        contactAccount,
                        "${userAccount.nickName} added you as a contact",
                        "Tap to view profile",
                        "",
                        System.currentTimeMillis() / 1000.0,
                        false,
                        false,
                        false,
                        "${userAccount.nickName} added you as a contact",
                        "",
                        ""
                    )
                    // Written with set under the new ID.
                    addActivityToDB(activity)
                }
            }
    }

    //Save contact without verifying if both parties are contacts
    fun addContactForMarketSell(marketItem: MarketItem, completion: (Boolean) -> Unit) {
        // With no signed-in user nothing is written and completion never runs.
        val userAccount = UserManager.user ?: return

        // Add seller as buyer's contact
        val sellerContact = db.collection(PEOPLE_COLLECTION).document(marketItem.seller).collection(
            "contacts").document(userAccount.accountID)

        // The buyer's own contacts subcollection.
        val buyerContact = db.collection(PEOPLE_COLLECTION).document(userAccount.accountID).collection(
            "contacts")
        // The seller is stored as a contact with mutual already true, with no check of the other
        // side first.
        buyerContact.document(marketItem.seller)
            .set(mapOf(
                "account" to marketItem.seller,
                "mutual" to true,
                "recentTransaction" to 0.0
            ))
            .addOnSuccessListener (AddContactForMarketSellListener(sellerContact, userAccount, completion))
            .addOnFailureListener (UpdateMarketItemFailureListener(completion))
    }

    /**
     * Removes a contact pairing between the user and contactAccount.
     */
    fun removeContactToUser(contactAccount: String) {
        // With no signed-in user nothing is read or deleted.
        val userAccount = UserManager.user ?: return

        // The user's entry in the other person's contacts.
        val theirContact = db.collection(PEOPLE_COLLECTION).document(contactAccount).collection("contacts").document(userAccount.accountID)

        // The other person's entry in the user's contacts.
        val myContact = db.collection(PEOPLE_COLLECTION).document(userAccount.accountID).collection("contacts").document(contactAccount)

        // The other side is read first; RemoveContactSuccessListener receives both references.
        theirContact.get().addOnSuccessListener(RemoveContactSuccessListener(theirContact, myContact))
    }

    /**
     * Reports through IsContactListener whether contactAccount is in the user's contacts.
     */
    fun checkIfIsContact(contactAccount: String, completion: (Boolean) -> Unit) {
        // With no signed-in user completion never runs.
        val userAccount = UserManager.user ?: return

        // The check looks only at the user's own contacts subcollection.
        val myContact = db.collection(PEOPLE_COLLECTION).document(userAccount.accountID).collection("contacts").document(contactAccount)

        // Only success is handled; a failed read never calls completion.
        myContact.get().addOnSuccessListener(IsContactListener(completion))
    }

    /**
     * Watches the user's contact entry for contactAccount and reports each change with the
     * registration.
     */
    fun listenForMutualContact(contactAccount: String, completion: (Boolean, ListenerRegistration?) -> Unit) {
        // With no signed-in user no listener is attached.
        val userAccount = UserManager.user ?: return

        // Shared holder so the snapshot listener sees the registration assigned below
        val listener = Ref.ObjectRef<ListenerRegistration?>()
        // Stays null until addSnapshotListener returns below.
        listener.element = null

        // The watched document is the user's own entry for this contact.
        val myContact = db.collection(PEOPLE_COLLECTION).document(userAccount.accountID).collection("contacts").document(contactAccount)
        // MutualContactListener gets the box, so it can pass the registration on with each result.
        listener.element = myContact.addSnapshotListener(MutualContactListener(completion, listener))
    }

    /**
     * Reports whether both people list each other; with no signed-in user completion never runs.
     */
    fun contactIsMutual(contactAccount: String, completion: (Boolean) -> Unit) {
        val userAccount = UserManager.user ?: return




        // First checks the user's own entry; ContactMutualLambda gets this helper, the account,
        // the user and completion.
        checkIfIsContact(contactAccount, ContactMutualLambda(this, contactAccount, userAccount, completion))
    }

    // MARK: User Functions

    fun getUserFromDB(accountID: String, completion: (Person?, User?) -> Unit) {
        // Looks up the person first; UserLookup receives this helper, the account and completion
        // to finish the user read.
        getPersonFromDB(accountID, UserLookup(this, accountID, completion))
    }

    /**
     * Builds a User from a users document, an FCM token and an already loaded person.
     */
    fun getUserDoc(fcmToken: String, person: Person, userDoc: DocumentSnapshot): User {
        // Taken from the signed-in Firebase Auth user, or "" when nobody is signed in.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
        val account = userDoc["account"] as? String ?: ""
        val deviceID = userDoc["deviceID"] as? String ?: ""
        val nickName = userDoc["nickName"] as? String ?: ""
        val mainAccountIndex = userDoc["mainAccountIndex"] as? Number ?: 0
        // A missing representative falls back to Consts.defaultRepresentative.
        val representative = userDoc["representative"] as? String ?: Consts.defaultRepresentative
        // Numeric settings are read as any Number and converted below; defaults are 0.0001 for
        // minimumReceive and 0.01 for quickTipBaseValue.
        val minimumReceive = userDoc["minimumReceive"] as? Number ?: 0.0001
        val usePocketAccount = userDoc["usePocketAccount"] as? Boolean ?: false
        val pocketAccountIndex = userDoc["pocketAccountIndex"] as? Number ?: 0
        val quickTipBaseValue = userDoc["quickTipBaseValue"] as? Number ?: 0.01
        // A missing authForQuickTip counts as required, while authOnLaunch defaults to off.
        val authForQuickTip = userDoc["authForQuickTip"] as? Boolean ?: true
        val authOnLaunch = userDoc["authOnLaunch"] as? Boolean ?: false
        // Missing status flags mean not verified and not suspended.
        val isVerified = userDoc["isVerified"] as? Boolean ?: false
        val suspended = userDoc["suspended"] as? Boolean ?: false

        // The fourth argument is fixed at "" and the eighth at true; numbers are narrowed to Long,
        // Double and Int as the model needs.
        return User(
            uid,
            deviceID,
            nickName,
            "",
            "$account",
            mainAccountIndex.toLong(),
            representative,
            true,
            quickTipBaseValue.toDouble(),
            minimumReceive.toDouble(),
            usePocketAccount,
            pocketAccountIndex.toInt(),
            authForQuickTip,
            authOnLaunch,
            person,
            fcmToken,
            isVerified,
            suspended
        )
    }

    /**
     * Writes the whole users document and reports the outcome through the two listeners.
     */
    fun addUserToDB(user: User, completion: (Boolean) -> Unit) {
        // Add User
        val userRef = db.collection(USERS_COLLECTION)
        // tempSeed is always written as an empty string.
        val newUser = hashMapOf(
            "account" to user.accountID,
            "deviceID" to user.deviceID,
            "nickName" to user.nickName,
            "mainAccountIndex" to user.mainAccountIndex,
            "representative" to user.representative,
            "minimumReceive" to user.minimumReceive,
            "usePocketAccount" to user.usePocketAccount,
            "pocketAccountIndex" to user.pocketAccountIndex,
            "quickTipBaseValue" to user.quickTipBaseValue,
            "authForQuickTip" to user.authForQuickTip,
            "authOnLaunch" to user.authOnLaunch,
            "tempSeed" to "",
            "FCMToken" to user.FCMToken,
            "isVerified" to user.isVerified,
            "suspended" to user.suspended
            )

        // set replaces any existing users document for this account; the listeners receive
        // completion.
        userRef.document(user.accountID).set(newUser)
            .addOnSuccessListener (UpdateMarketItemSuccessListener(completion))
            .addOnFailureListener (UpdateMarketItemFailureListener(completion))
    }

    /**
     * Writes the editable user settings and FCM token of an existing user.
     */
    fun updateUserToDB(user: User) {
        val userRef = db.collection(USERS_COLLECTION)
        // account and tempSeed are left out, so they keep their stored values.
        val newUser = hashMapOf(
            "deviceID" to user.deviceID,
            "nickName" to user.nickName,
            "mainAccountIndex" to user.mainAccountIndex,
            "representative" to user.representative,
            "minimumReceive" to user.minimumReceive,
            "usePocketAccount" to user.usePocketAccount,
            "pocketAccountIndex" to user.pocketAccountIndex,
            "quickTipBaseValue" to user.quickTipBaseValue,
            "authForQuickTip" to user.authForQuickTip,
            "authOnLaunch" to user.authOnLaunch,
            "FCMToken" to user.FCMToken,
            "isVerified" to user.isVerified,
            "suspended" to user.suspended
        )

        // update only, so the document must already exist; the outcome is not reported.
        userRef.document(user.accountID).update(newUser)
    }

    /**
     * Asks Firebase Instance ID for this device's instance; FcmTokenListener gets completion.
     */
    fun getFCMToken(completion: (String) -> Unit) {
        // The result arrives asynchronously through the success listener.
        val deviceInstanceID = FirebaseInstanceId.getInstance()
        // Only success is handled; a failure never calls completion.
        deviceInstanceID.instanceId.addOnSuccessListener (FcmTokenListener(completion))
    }

    /**
     * Blanks the stored FCM token for the signed-in user; with no user it does nothing.
     */
    fun clearFCMTokenInFB() {
        val user = UserManager.user ?: return
        // update only, so nothing is created when the users document is missing.
        db.collection(USERS_COLLECTION).document(user.accountID ?: return).update(mapOf("FCMToken" to ""))
    }


    /**
     * Reads the usersLight document keyed by account; AddLightUserListener gets the reference and
     * both IDs.
     */
    fun addLightUserTofb(androidID: String, account: String) {
        val userDoc = db.collection(USERS_LIGHT_COLLECTION).document(account)

        // Whatever is written is decided by AddLightUserListener once the read succeeds.
        userDoc.get().addOnSuccessListener(AddLightUserListener(userDoc, account, androidID))
    }

    /**
     * Verification is looked up by device ID, not by account.
     */
    fun checkVerified(androidID: String, completion:(Boolean)->Unit) {
        var deviceRef = db.collection("verifiedDevices").document(androidID)
        // VerifiedListener gets completion; a failed read never calls it.
        deviceRef.get().addOnSuccessListener(VerifiedListener(completion))
    }

    /**
     * Suspension is also looked up by device ID.
     */
    fun checkSuspended(androidID: String, completion:(Boolean)->Unit) {
        var deviceRef = db.collection("suspendedDevices").document(androidID)
        // SuspendedListener gets completion; a failed read never calls it.
        deviceRef.get().addOnSuccessListener(SuspendedListener(completion))
    }

    /**
     * Activities owned by accountID, newest first.
     */
    fun getAllActivities(accountID: String, completion:(ArrayList<Activity>)->Unit) {
        val activitiesArray = ArrayList<Activity>()

        // Ordered by timeSent in descending order.
        var activitiesRef = activityRef.whereEqualTo("account", accountID).orderBy("timeSent", Query.Direction.DESCENDING)
        // The listener receives this helper, completion, the list to fill and a counter starting
        // at 0.
        activitiesRef.get().addOnSuccessListener(GetAllActivitiesListener(this, completion, activitiesArray, Ref.IntRef()))
    }

    /**
     * With no signed-in user nothing happens; otherwise a live listener is attached, so completion
     * may run again each time the activities change.
     */
    fun getContactActivities(person: Person, completion:(ArrayList<Activity>)->Unit) {
        UserManager.user?.let {
            // The box starts empty; ContactActivitiesListener fills it.
            val activitiesArray = Ref.ObjectRef<ArrayList<Activity>>()

            // All of the user's activities are watched, newest first; person goes to the listener.
            var activitiesRef = activityRef.whereEqualTo("account", it.accountID).orderBy("timeSent", Query.Direction.DESCENDING)
            activitiesRef.addSnapshotListener(ContactActivitiesListener(this, activitiesArray, Ref.IntRef(), completion, person))
        }
    }

    /**
     * Live listener on the user's activities, newest first; with no signed-in user nothing is
     * attached.
     */
    fun listenToActivities(completion:(ArrayList<Activity>, ListenerRegistration?)->Unit) {
        UserManager.user?.let {
            // Box that holds the registration so the listener can pass it on.
            val listener = Ref.ObjectRef<ListenerRegistration?>()
            // Box for the list the listener builds.
            val activitiesArray = Ref.ObjectRef<ArrayList<Activity>>()

            var activitiesRef = activityRef.whereEqualTo("account", it.accountID).orderBy("timeSent", Query.Direction.DESCENDING)
            // The registration is read lazily, so the listener sees it once it has been assigned
            listener.element = activitiesRef.addSnapshotListener(ActivitiesEventListener(this, activitiesArray, Ref.IntRef(), completion, listener))
        }
    }

    /**
     * Sets imageType and imageName on the given activity and passes it on; with no signed-in user
     * completion never runs.
     */
    fun getImageToActivity(activity: Activity, completion: (Activity) -> Unit) {
        UserManager.user?.let {
            // The type is lowercased, so "Spot" and "spot" take the same branch.
            when (activity.type.toLowerCase()) {
                "spot" -> {
                    // Spot activities use the active_spot drawable without a lookup.
                    activity.let {
                        it.imageType = "drawable"
                        it.imageName = "active_spot"
                    }
                    // Completes at once with the same activity object it was given.
                    completion(activity)
                }
                "business", "promotion" -> {
                    // Business and promotion activities share the business_active drawable.
                    activity.let {
                        it.imageType = "drawable"
                        it.imageName = "business_active"
                    }
                    completion(activity)
                }
                else -> {
                    // When the user received the activity, the image comes from the sender's
                    // person record.
                    if (activity.receiver == it.accountID) {
                        // A new FirebaseHelper is used for the lookup; the callback sets the image
                        // and calls completion.
                        FirebaseHelper().getPersonFromDB(activity.sender, SenderImageToActivityCallback(activity, completion))
                    }
                    else if (activity.sender == it.accountID) {
                        // When the user sent it, the image comes from the receiver's person
                        // record.
                        FirebaseHelper().getPersonFromDB(activity.receiver, ReceiverImageToActivityCallback(activity, completion))
                    }
                    else {
                        // Activities involving neither party get the alien drawable.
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



    /**
     * Builds an Activity from a document with defaults for missing fields.
     */
    fun getActivity(activityDoc: DocumentSnapshot): Activity {
        val ID = activityDoc.get("ID") as? String ?: ""
        // requestID has no default, so it stays null when the field is absent.
        val requestID = activityDoc.get("requestID") as? String
        val account = activityDoc.get("account") as? String ?: ""
        val type = activityDoc.get("type") as? String ?: ""
        val sender = activityDoc.get("sender") as? String ?: ""
        val receiver = activityDoc.get("receiver") as? String ?: ""
        val title = activityDoc.get("title") as? String ?: ""
        val message = activityDoc.get("message") as? String ?: ""
        val amount = activityDoc.get("amount") as? String ?: ""
        // Read as any Number so Long and Double timestamps both work.
        val timeSent = (activityDoc.get("timeSent") as? Number)?.toDouble() ?: 0.0
        val notified = activityDoc.get("notified") as? Boolean ?: false
        val deleted = activityDoc.get("deleted") as? Boolean ?: false
        val displayBanner = activityDoc.get("displayBanner") as? Boolean ?: false
        val bannerTitle = activityDoc.get("bannerTitle") as? String ?: ""

        // The last two arguments are blank, to be filled by getImageToActivity.
        return Activity(ID, requestID, account, type, sender, receiver, title, message, amount, timeSent, notified, deleted, displayBanner, bannerTitle, "", "")
    }

    /**
     * Turns an incoming transaction into an activity with a title and banner text.
     */
    fun createReceiveActivityFromTransaction(transaction: Transaction): Activity {
        // Falls back to the sender account when the nickname is empty.
        var senderNickname = if(transaction.senderNickName == "") transaction.sender else transaction.senderNickName

        // The ID joins block hash and receiver, so the same transaction always maps to the same
        // activity document. The amount is rounded to four places: 1.23456 becomes "+1.2346 Nano".
        val activity = Activity(transaction.blockhash+transaction.receiver, "", transaction.receiver, transaction.category, transaction.sender, transaction.receiver, "", transaction.note, "+"+round(transaction.amount, 4)+" Nano", transaction.time, false, false, false, "", "", "")

        // Titles depend on subType and then category; "send" and "receive" build the same texts.
        // Any other subType leaves title and bannerTitle empty.
        if (transaction.subType == "send") {
            // Example: sender "Bob" with category business gives "Bob sent you a tip".
            if (transaction.category == "business") {
                activity.title = senderNickname + " sent you a tip"
                activity.bannerTitle = "Received "+round(transaction.amount, 4)+" Nano from "+ senderNickname
            }
                else if (transaction.category == "promotion") {
                activity.title = senderNickname +" bought into your Promo"
                activity.bannerTitle = "Received "+round(transaction.amount, 4)+" Nano from "+ senderNickname
            }
                else {
                // Example: sender "Bob" gives "Received from Bob" and, for 0.5, the banner
                // "Received 0.5 Nano from Bob".
                activity.title = "Received from "+senderNickname
                activity.bannerTitle = "Received "+round(transaction.amount, 4)+" Nano from "+ senderNickname
            }
        }
        else if (transaction.subType == "receive") {
            // Same texts as the send branch.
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
        // Returned without being saved; callers decide whether to store it.
        return activity
    }

    /**
     * Writes the whole activity document keyed by its ID.
     */
    fun addActivityToDB(activity: Activity) {
        // The model's userAccount is stored as "account", the field the activity queries filter
        // on.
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

        // set replaces any document with the same ID, so re-adding a transaction activity
        // overwrites it.
        activityRef.document(activity.ID).set(activityMap)
    }

    /**
     * Writes the changeable fields of an existing activity.
     */
    fun updateActivityToDB(activity: Activity) {

        // ID, account and type are left out, so ownership and kind never change here.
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

        // update only, so the document must already exist.
        activityRef.document(activity.ID).update(activityMap)
    }

    /**
     * Completes with the parsed transaction, or null when no document exists for the hash.
     */
    fun getTransaction(blockHash: String, completion: (Transaction?) -> Unit) {
        // Transactions are keyed by block hash.
        val transactionRef = db.collection("transactions").document(blockHash)

        transactionRef.get().addOnSuccessListener { transactionDoc ->
            if (transactionDoc != null && transactionDoc.exists()) {
                // Parsed with getTransactionData.
                completion(getTransactionData(transactionDoc))
            } else {
                // A failed read never calls completion; only a missing document gives null.
                completion(null)
            }
        }
    }

    /**
     * Builds a Transaction from a document with defaults for missing fields.
     */
    fun getTransactionData(transactionDoc: DocumentSnapshot): Transaction {
        val userAccount = transactionDoc.get("userAccount") as? String ?: ""
        val blockHash = transactionDoc.get("blockHash") as? String ?: ""
        val confirmed = transactionDoc.get("confirmed") as? Boolean ?: false
        val inApp = transactionDoc.get("inApp") as? Boolean ?: false
        val sender = transactionDoc.get("sender") as? String ?: ""
        val receiver = transactionDoc.get("receiver") as? String ?: ""
        val senderNickName = transactionDoc.get("senderNickName") as? String ?: ""
        val receiverNickName = transactionDoc.get("receiverNickName") as? String ?: ""
        // Amount and time are accepted as any Number and turned into Double.
        val amount = (transactionDoc.get("amount") as? Number)?.toDouble() ?: 0.0
        // A missing note becomes a single space, not an empty string.
        val note = transactionDoc.get("note") as? String ?: " "
        val time = (transactionDoc.get("time") as? Number)?.toDouble() ?: 0.0
        val requestID = transactionDoc.get("requestID") as? String ?: ""
        val subType = transactionDoc.get("subType") as? String ?: ""
        val category = transactionDoc.get("category") as? String ?: ""
        val notifyUser = transactionDoc.get("notifyUser") as? Boolean ?: false

        // Arguments follow the model's constructor order.
        return Transaction(userAccount, blockHash, confirmed, inApp, sender, receiver, senderNickName, receiverNickName, amount, note, time, requestID, subType, category, notifyUser)

    }

    /**
     * Stores a transaction under its block hash.
     */
    fun addTransactionToDB(transaction: Transaction) {
        // Collection keyed by block hash.
        val transactionRef = db.collection("transactions")

        // The model's blockhash property is stored as "blockHash".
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

        // set replaces any document with the same hash.
        transactionRef.document(transaction.blockhash).set(transactionMap)
    }

    /**
     * Writes the same full map as addTransactionToDB.
     */
    fun updateTransaction(transaction: Transaction) {
        // Same collection and key as the add.
        val transactionRef = db.collection("transactions")

        // Every field is written, so nothing from the stored document is kept.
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

        // Uses set, not update, so it also creates the document when it does not exist.
        transactionRef.document(transaction.blockhash).set(transactionMap)
    }

    /**
     * Watches pending send blocks addressed to the signed-in user; with no user nothing is
     * attached.
     */
    fun listenToPendingBlocks(completion: (ArrayList<PendingBlock>) -> Unit) {
        UserManager.user?.let {
            // Blocks are matched on the receiving account.
            val userAccount = it.accountID
            // The box starts with an empty list for the listener to fill.
            val pendingBlocksArray = Ref.ObjectRef<ArrayList<PendingBlock>>()
            pendingBlocksArray.element = ArrayList()

            // Only blocks whose subType is "send" are watched.
            val pendingBlocksRef = db.collection("pendingBlocks").whereEqualTo("receiveAccount", userAccount).whereEqualTo("subType", "send")

            // The registration is kept in ListenerManager.listener.pendingListener, replacing
            // whatever was stored there.
            ListenerManager.listener.pendingListener = pendingBlocksRef.addSnapshotListener(PendingBlocksEventListener(this, completion, pendingBlocksArray))
        }
    }

    // *** GENERAL LOGIC ***

    fun getPendingBlock(subtype: String, pendingDoc: DocumentSnapshot) : PendingBlock {

        // Block hash, accounts and amount come from the document; subtype comes from the caller.
        val blockHash = pendingDoc["blockHash"] as? String ?: ""
        val receiveAccount = pendingDoc["receiveAccount"] as? String ?: ""
        val senderAccount = pendingDoc["senderAccount"] as? String ?: ""
        // The amount stays text, unlike most numeric fields here.
        val amount = pendingDoc["amount"] as? String ?: ""

        // Argument order: hash, receiver, amount, sender, subtype.
        return PendingBlock(blockHash, receiveAccount, amount, senderAccount, subtype)

    }


    /**
     * Removes a pending block document by its hash.
     */
    fun deletePendingBlock(pendingBlock: PendingBlock) {

        // Same key as in the pendingBlocks collection the listener watches.
        val docRef = db.collection("pendingBlocks").document(pendingBlock.blockHash)

        // The outcome of the delete is not reported.
        docRef.delete()

    }


    // *** BUSINESS SPOT LOGIC ***

    fun getBusinessSpot(address: String, completion: (businessSpot: BusinessSpot?) -> Unit) {

        // Business spots live apart from ordinary spots.
        val docRef = db.collection("businessSpot")

        // Any successful read is parsed, even when the document does not exist, which yields a
        // BusinessSpot built from defaults.
        docRef.document(address).get().addOnSuccessListener {
            // A missing document yields an all-default BusinessSpot rather than null.
            completion(getBusinessSpotInfoFromDB(it))
        }
        .addOnFailureListener {
            // Only a failed read gives null.
            completion(null)
        }

    }


    /**
     * Builds a BusinessSpot with defaults for missing fields.
     */
    fun getBusinessSpotInfoFromDB(spotDoc: DocumentSnapshot) : BusinessSpot {

        val spotAccount = spotDoc["spotAccount"] as? String ?: ""
        val businessID = spotDoc["businessID"] as? String ?: ""
        val userID = spotDoc["userID"] as? String ?: ""
        val remainingAmount = (spotDoc["remainingAmount"] as? Number ?: 0.0).toDouble()
        // The minimum payout is read from "minPayouts" and defaults to 0.01.
        val minPayout = (spotDoc["minPayouts"] as? Number ?: 0.01).toDouble()
        // Converted to Int; a missing value gives 0.
        val nrOfPayouts = (spotDoc["nrOfPayouts"] as? Number)?.toInt() ?: 0
        val timeStarted = (spotDoc["timeStarted"] as? Number ?: 0.0).toDouble()
        // Distance is accepted only as Long.
        val distancePayout = spotDoc["distancePayout"] as? Long ?: 0L
        val isActive = spotDoc["active"] as? Boolean ?: false
        // Converted to Int by truncation, so 1.5 days becomes 1.
        val daysBetweenPayout = (spotDoc["daysBetweenPayout"] as? Number ?: 0.0).toInt()
        val allowContributions = spotDoc["allowContributions"] as? Boolean ?: false
        // A missing isGlobal counts as global.
        val isGlobal = spotDoc["isGlobal"] as? Boolean ?: true
        // A missing message defaults to "Tell your friends!".
        val customMessage = spotDoc["customMessage"] as? String ?: "Tell your friends!"
        val payoutPercentage = (spotDoc["payoutPercentage"] as? Number ?: 0.0).toDouble()
        val secretWord = spotDoc["secretWord"] as? String ?: ""
        val fixedPayout = spotDoc["fixedPayout"] as? Boolean ?: false
        val fixedPayoutAmount = (spotDoc["fixedPayoutAmount"] as? Number ?: 0.0).toDouble()

        // Positional arguments in the constructor's order.
        return BusinessSpot(
            spotAccount, businessID, userID, remainingAmount, minPayout, nrOfPayouts, distancePayout, daysBetweenPayout,
            isActive, timeStarted, allowContributions, isGlobal, customMessage, payoutPercentage, secretWord, fixedPayout,
            fixedPayoutAmount
        )

    }


    /**
     * Tells whether this device may be paid by the business spot again, with the last amount and
     * the seconds remaining.
     */
    fun checkBusinessPayoutStatus(businessSpot: BusinessSpot, completion: (Boolean, String, Double) -> Unit) {

        // Payouts are tracked per device, not per account.
        val deviceID = WeNanoApp.sPrefs.deviceID

        // Business payouts share the spotPayOuts collection with ordinary spots.
        val ref = db.collection("spotPayOuts")

        // Newest payout first for this device and spot.
        val query = ref.whereEqualTo("deviceID", deviceID)
            .whereEqualTo("spotAccount", businessSpot.spotAccount)
            .orderBy("payoutTime", Query.Direction.DESCENDING)

        // Starts allowed; only a waiting period still running blocks it.
        var payoutPassed = true
        var payoutAmount = ""

        // Current time in whole seconds.
        val curTime = System.currentTimeMillis()/1000
        // Seconds in one day.
        val day = 86400.0

        query.get().addOnSuccessListener { payoutDocs ->

            if (payoutDocs != null && !payoutDocs.isEmpty) {

                // The newest payout decides whether the waiting period is still running
                val lastPayout = payoutDocs.documents[0]
                // Read as any Number; a missing value is treated as time 0.
                val payoutTime = (lastPayout["payoutTime"] as? Number ?: 0.0).toDouble()
                // Example: payoutTime 1000 and 2 days between payouts give a next payout time of
                // 173800.
                val nextPayoutTime = payoutTime + day * businessSpot.daysBetweenPayout

                // The previous amount is taken as text; a missing or non-text value gives "".
                payoutAmount = lastPayout["amount"] as? String ?: ""

                // With the example, a current time of 100000 is before 173800, so the payout is
                // blocked.
                if (nextPayoutTime > curTime) {
                    payoutPassed = false
                }

                // The third value is next payout time minus now, 73800 in the example, and goes
                // negative once the wait is over.
                completion(payoutPassed, payoutAmount, nextPayoutTime - curTime)
            } else {
                // No earlier payout: allowed, no amount, zero wait.
                completion(payoutPassed, payoutAmount, 0.0)
            }

        }

    }


    // *** BUSINESS LOGIC ***

    fun getAllActiveBusinesses(completion: (ArrayList<Business>) -> Unit) {

        // A fresh list for each call, returned through completion.
        var businessList = ArrayList<Business>()

        val ref = db.collection("business")

        // Only active, approved businesses.
        val query = ref.whereEqualTo("isActive", true).whereEqualTo("isApproved", true)

        query.get().addOnSuccessListener { businessDocs ->

            if (businessDocs.isEmpty) {
                completion(businessList)
                return@addOnSuccessListener
            }

            // Each business starts its own promotion lookup; the lookups run in parallel.
            for (businessDoc in businessDocs.documents) {
                val business = getBusinessFromDB(businessDoc)

                // Businesses are added as their lookups return, so the list order may differ from
                // the query order.
                checkForActivePromotion(business) { checkedBusiness ->
                    businessList.add(checkedBusiness)

                    // Completes when every business is in the list; if one promotion lookup fails,
                    // completion never runs.
                    if (businessList.size == businessDocs.size()) {
                        completion(businessList)
                    }
                }
            }

        }

    }


    /**
     * Attaches the newest running promotion, if any, to the business and passes the same object
     * on.
     */
    fun checkForActivePromotion(business: Business, completion: (Business) -> Unit) {

        val ref = db.collection("businessPromo")

        // Running promotions of this business, newest start time first.
        val query = ref.whereEqualTo("businessID", business.ID).whereEqualTo("isRunning", true).orderBy("timeStarts", Query.Direction.DESCENDING)

        query.get().addOnSuccessListener { promoDocs ->

            if (promoDocs != null && !promoDocs.isEmpty) {
                // Only the first, newest promotion is kept; the business object is changed in
                // place.
                business.activePromotion = getPromoData(promoDocs.documents[0])
            }

            // Called whether or not a promotion was found; a failed read never calls it.
            completion(business)

        }

    }


    /**
     * Completes with the business, or null when missing or when the read fails.
     */
    fun getBusiness(businessID: String, completion: (Business?) -> Unit) {

        val docRef = db.collection("business")

        docRef.document(businessID).get().addOnSuccessListener {
            // exists() tells a missing document from a real one before parsing.
            completion(if (it.exists()) getBusinessFromDB(it) else null)
        }
            .addOnFailureListener {
                completion(null)
            }

    }


    /**
     * Finds a business by tip account; the first match wins, and no match gives null.
     */
    fun getBusinessByAccount(businessAccount: String, completion: (Business?) -> Unit) {

        val ref = db.collection("business")

        // Matched on tipAccount.
        val query = ref.whereEqualTo("tipAccount", businessAccount)

        // A failed query never calls completion.
        query.get().addOnSuccessListener { businessDocs ->
            completion(businessDocs.documents.firstOrNull()?.let { getBusinessFromDB(it) })
        }

    }


    /**
     * Same pattern as getBusinessByAccount, but matched on the business spot account.
     */
    fun getBusinessBySpotAccount(spotAccount: String, completion: (Business?) -> Unit) {

        val ref = db.collection("business")

        // Matched on spotAccount.
        val query = ref.whereEqualTo("spotAccount", spotAccount)

        // The first match wins, and no match gives null.
        query.get().addOnSuccessListener { businessDocs ->
            completion(businessDocs.documents.firstOrNull()?.let { getBusinessFromDB(it) })
        }

    }


    /**
     * Finds a business from the start and end of its ID; last is passed back with the result.
     */
    fun getBusinessByIDTruncated(first: String, last: String, completion: (Business?, String) -> Unit) {

        // Debug log of both fragments.
        Log.d("TRUNCS", "$first $last")

        val ref = db.collection("business")

        // Range query for IDs starting with first. Example: first "ab" covers IDs above "ab" up to
        // "ab~"; an ID exactly equal to "ab" is left out because the lower bound is exclusive.
        ref.whereGreaterThan("ID", first).whereLessThanOrEqualTo("ID", "$first~")
            .get().addOnSuccessListener { businessDocs ->

                val businessDoc = businessDocs.documents.firstOrNull { (it["ID"] as? String ?: "").endsWith(last) }

                // A failed query never calls completion.
                completion(businessDoc?.let { getBusinessFromDB(it) }, last)

            }

    }


    /**
     * Saves user feedback about a business under a random ID; with no user nothing is written.
     */
    fun reportBusiness(business: Business, feedback: String) {

        val user = UserManager.getUser() ?: return

        // A fresh UUID keys each report, so repeated reports are all kept.
        val uuid = UUID.randomUUID().toString()

        val ref = db.collection("businessFeedback")

        // Holds both the business title and ID and the reporter's account and nickname; time is in
        // seconds.
        val dataMap = mapOf(
            "business" to business.title,
            "businessID" to business.ID,
            "time" to System.currentTimeMillis()/1000,
            "userID" to user.accountID,
            "user" to user.nickName,
            "feedback" to feedback
        )

        // The outcome of the write is not reported.
        ref.document(uuid).set(dataMap)

    }


    // *** PROMOTION LOGIC ***

    fun getAllBusinessPromotions(business: Business, completion: (ArrayList<Promotion>) -> Unit) {

        // A fresh list for each call, returned through completion.
        val promotions = ArrayList<Promotion>()

        // Counts documents so completion runs once, on the last one.
        var promoIterate = 0

        val ref = db.collection("businessPromo")

        // Every promotion of the business, newest setup first.
        val query = ref.whereEqualTo("businessID", business.ID).orderBy("timeSetup", Query.Direction.DESCENDING)

        query.get().addOnSuccessListener(
            object : OnSuccessListener<QuerySnapshot> {

                // The snapshot parameter is nullable, so a null result is handled the same as an
                // empty one.
                override fun onSuccess(promoQueryShot: QuerySnapshot?) {

                    if (promoQueryShot != null && !promoQueryShot.isEmpty) {

                        for (promoDoc in promoQueryShot.documents) {
                            // Incremented before the comparison, so it reaches the document count
                            // on the last pass.
                            promoIterate++

                            val promotion = getPromoData(promoDoc)
                            // Added in query order.
                            promotions.add(promotion)

                            if (promoIterate == promoQueryShot.documents.size) {
                                // Fires once, with every promotion in the list.
                                completion(promotions)
                            }
                        }
                    } else {
                        // Null or empty results give an empty list.
                        completion(promotions)
                    }

                }

            })

    }


    /**
     * Completes with the promotion, or null when missing; a failed read never calls completion.
     */
    fun getPromotion(promotionID: String, completion: (Promotion?) -> Unit) {

        // Promotions are keyed by promotion ID.
        val docRef = db.collection("businessPromo").document(promotionID)

        docRef.get().addOnSuccessListener(
            object : OnSuccessListener<DocumentSnapshot> {
                // The snapshot is nullable here and is checked before parsing.
                override fun onSuccess(promoDoc: DocumentSnapshot?) {
                    if (promoDoc != null && promoDoc.exists()) {
                        // Parsed with getPromoData.
                        completion(getPromoData(promoDoc))
                    } else {
                        completion(null)
                    }
                }
            }
            )

    }


    /**
     * Live listener on one promotion; completion runs on every change with the promotion, or null,
     * and the registration.
     */
    fun listenToPromotion(promotionID: String, completion: (Promotion?, ListenerRegistration?) -> Unit) {

        // Captured by the listener, which passes along whatever registration this variable holds
        // when the event runs.
        var promoListener: ListenerRegistration? = null

        // One promotion document is watched.
        val docRef = db.collection("businessPromo").document(promotionID)

        promoListener = docRef.addSnapshotListener(object : EventListener<DocumentSnapshot> {
            // A missing document and an error both pass null for the promotion.
            override fun onEvent(promoDoc: DocumentSnapshot?, error: FirebaseFirestoreException?) {

                if (promoDoc != null && promoDoc.exists()) {
                    // The registration lets the caller stop listening from inside completion.
                    completion(getPromoData(promoDoc), promoListener)
                } else {
                    completion(null, promoListener)
                }

            }

        })

    }


    /**
     * Builds a Promotion with defaults for missing fields.
     */
    fun getPromoData(promoDoc: DocumentSnapshot) : Promotion {

        // The ID field in the document is "promoID".
        val promotionID = promoDoc["promoID"] as? String ?: ""
        val businessID = promoDoc["businessID"] as? String ?: ""
        val title = promoDoc["title"] as? String ?: ""
        // Counts and durations are read as any Number and truncated to Int.
        val timeRequirement = (promoDoc["timeRequirement"] as? Number ?: 0.0).toInt()
        val newCustomersOnly = promoDoc["newCustomerOnly"] as? Boolean ?: false
        val itemDescription = promoDoc["itemDescription"] as? String ?: ""
        val itemCount = (promoDoc["itemCount"] as? Number ?: 0.0).toInt()
        // Price and times are read as any Number and turned into Double.
        val itemPrice = (promoDoc["itemPrice"] as? Number ?: 0.0).toDouble()
        val timeSetup = (promoDoc["timeSetup"] as? Number ?: 0.0).toDouble()
        val timeStarts = (promoDoc["timeStarts"] as? Number ?: 0.0).toDouble()
        val timeEnds = (promoDoc["timeEnds"] as? Number ?: 0.0).toDouble()
        val isActive = promoDoc["isActive"] as? Boolean ?: false
        val isRunning = promoDoc["isRunning"] as? Boolean ?: false
        val isFinished = promoDoc["isFinished"] as? Boolean ?: false
        val signUps = (promoDoc["signUps"] as? Number ?: 0.0).toInt()
        val sold = (promoDoc["sold"] as? Number ?: 0.0).toInt()

        // Positional arguments in the constructor's order.
        val promotion = Promotion(promotionID, businessID, title, timeRequirement, newCustomersOnly,
            itemDescription, itemCount, itemPrice, timeSetup, timeStarts, timeEnds, isActive, isRunning,
            isFinished, signUps, sold)

        return promotion

    }


    /**
     * Reads the user's signup for a promotion; with no signed-in user completion never runs.
     */
    fun getPromoUser(promotion: Promotion, completion: (PromotionUser?) -> Unit) {

        // Signups are stored per account under the promotion.
        val user = UserManager.getUser() ?: return

        // Path: businessPromo, promotion ID, signups, account ID.
        val docRef = db.collection("businessPromo").document(promotion.promotionID).collection("signups").document(user.accountID)

        docRef.get().addOnSuccessListener(
            object : OnSuccessListener<DocumentSnapshot> {
                override fun onSuccess(promoUserDoc: DocumentSnapshot?) {

                    // A missing signup gives null; a failed read never calls completion.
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

    // Firestore reads and writes for promo users, heat map entries, requests,
    // request activities and spot messages.
    fun getPromoUserData(promoUserDoc:DocumentSnapshot): PromotionUser {
        // Builds a PromotionUser with defaults for missing fields.
        val accountID:String = promoUserDoc.get("accountID") as? String ?: ""
        val promoID:String = promoUserDoc.get("promoID") as? String ?: ""
        val businessID:String = promoUserDoc.get("businessID") as? String ?: ""
        val nickName:String = promoUserDoc.get("nickName") as? String ?: ""

        val signedUp:Boolean = promoUserDoc.get("signedUp") as? Boolean ?: false
        val boughtIn:Boolean = promoUserDoc.get("boughtIn") as? Boolean ?: false
        // Times are read as any Number and turned into Double.
        val timeSignedUp:Double = (promoUserDoc.get("timeSignedUp") as? Number ?: 0.0).toDouble()
        val timeBought:Double = (promoUserDoc.get("timeBougth") as? Number ?: 0.0).toDouble()
        val boughtHash:String = promoUserDoc.get("boughtHash") as? String ?: ""


        val delivered:Boolean = promoUserDoc.get("delivered") as? Boolean ?: false
        val confirmedDelivered:Boolean = promoUserDoc.get("confirmedDelivered") as? Boolean ?: false

        // Named arguments keep the field mapping explicit.
        val promotionUser = PromotionUser(accountID = accountID,promoID = promoID,businessID = businessID,nickName = nickName,
            signedUp = signedUp,boughtIn = boughtIn,timeSignedUp = timeSignedUp,timeBought =timeBought,boughtHash = boughtHash,
            delivered = delivered,confirmedDelivered = confirmedDelivered)
        return promotionUser


    }


    /*  Heat functions
 *
 */
    fun addHeat(heat: Heat) {
        // Heat entries are keyed by account, one per user.
        val docRef = db.collection("heatMap").document(heat!!.accountID)
        // Location is split into latitude and longitude fields.
        val data = hashMapOf(
            "accountID" to heat.accountID,
            "latitude" to heat.location.latitude,
            "longitude" to heat.location.longitude,
            "timeUpdated" to heat.timeUpdated,
            "active" to heat.active,
        )
        // set replaces any earlier heat entry for the account; the outcome is not reported.
        docRef.set(data)
        return

    }

    fun updateHeat(heat: Heat){
        // Same key as addHeat.
        val docRef = db.collection("heatMap").document(heat!!.accountID)
        // accountID is left out, so it keeps its stored value.
        val data = hashMapOf(
            "latitude" to heat.location.latitude,
            "longitude" to heat.location.longitude,
            "timeUpdated" to heat.timeUpdated,
            "active" to heat.active,
        )
        // The cast gives the map the Map<String, Any> type that update takes; update fails if no
        // entry exists.
        docRef.update(data as Map<String, Any>)
        return
    }


    /**
     * With no signed-in user completion never runs.
     */
    fun getUserHeat(completion: (heat : Heat?) -> Unit){
        val user = UserManager.user ?: return

        // The entry is read by the user's account ID.
        val docRef = db.collection("heatMap").document(user.accountID)
        // UserHeatSuccessListener gets completion; a failed read never calls it.
        docRef.get().addOnSuccessListener (UserHeatSuccessListener(completion))
    }

    fun getAllActiveHeats(completion: (heats : ArrayList<Heat>) -> Unit){

        // Only entries marked active.
        val collectionRef: Query = db.collection("heatMap").whereEqualTo("active", true)
        // A fresh list, handed to GetAllActiveHeatsListener with completion.
        var heatList = ArrayList<Heat>()
        // A failed read never calls completion.
        collectionRef.get().addOnSuccessListener (GetAllActiveHeatsListener(heatList,completion))
    }

    /*  Request functions
     *
     */


    fun addRequest(request: Request) {
        // Requests are stored under their own ID.
        val requestRef = db.collection("request")

        // from and to are stored as account IDs only; getRequestFromDoc looks the people up again
        // when reading. requester is always true.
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

            "timeSent" to request.timeSent,
            "timeResponse" to request.timeResponse

        )
        // set replaces any request with the same ID; the outcome is not reported.
        requestRef.document(request.ID).set(data)
        return

    }

    /**
     * Rewrites every field of an existing request except its ID.
     */
    fun updateRequest(request: Request){
        val requestRef = db.collection("request")

        // Same map as addRequest without the ID.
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

            "timeSent" to request.timeSent,
            "timeResponse" to request.timeResponse

        )
        // update only, so the request must already exist.
        requestRef.document(request.ID).update(data)
        return

    }

    /**
     * Parses a request document, then looks up the sender before calling completion.
     */
    fun getRequestFromDoc(requestDoc:DocumentSnapshot, completion: (request: Request?) -> Unit){
        // A missing ID gives "".
        val requestID = requestDoc?.get("ID") as? String ?: ""

        // Read from the requester flag and handed on with the other fields.
        val shouldAddToRead = requestDoc?.get("requester") as? Boolean ?: false

        // Only the account IDs are stored; the people are fetched afterwards.
        val fromAccountToGet: String = requestDoc?.get("from") as? String ?: ""
        val toAccountToGet: String = requestDoc?.get("to") as? String ?: ""


        val description: String = requestDoc?.get("description") as? String ?: ""
        val detail: String = requestDoc?.get("detail") as? String ?: ""
        val reply: String = requestDoc?.get("reply") as? String ?: ""

        // Accepted only as Double; a whole number stored as Long falls back to 0.0.
        val amount = requestDoc?.get("amount") as? Double ?: 0.0

        val read: Boolean = requestDoc?.get("read") as? Boolean ?: false
        val payed: Boolean = requestDoc?.get("payed") as? Boolean ?: false
        val rejected: Boolean = requestDoc?.get("rejected") as? Boolean ?: false

        val cancelled:Boolean =  requestDoc?.get("cancelled") as? Boolean ?: false

        // Both times are accepted only as Double; other types fall back to 0.0.
        val timeSent: Double = requestDoc?.get("timeSent") as? Double ?: 0.0
        val timeResponse: Double = requestDoc?.get("timeResponse") as? Double ?: 0.0

        // Looks up the sender; RequestFromDocLambda receives the receiver's account and every
        // parsed field to finish the request.
        getPersonFromDB(fromAccountToGet,RequestFromDocLambda(this,completion,toAccountToGet,requestID,shouldAddToRead,
            description,detail,reply,amount,read,payed,rejected,cancelled,timeSent,timeResponse))
        return
    }

    /**
     * Fetches one request by ID and parses it through SpecificRequestSuccessListener.
     */
    fun getSpesificRequest(userAccount:String, requestID:String, completion: (request: Request?) -> Unit){

        // Looked up by request ID alone.
        val collectionRef: DocumentReference = db.collection("request").document(requestID)

        // The listener gets this helper and completion; a failed read never calls completion.
        collectionRef.get().addOnSuccessListener (SpecificRequestSuccessListener(this,completion))
    }

    /**
     * With no signed-in user nothing is queried and completion never runs.
     */
    fun getIncomingRequests( completion: (requests: ArrayList<Request>) -> Unit) {
        val user = UserManager.user ?: return


        // Requests addressed to the user.
        val collectionRef: Query = db.collection("request").whereEqualTo("to", user.accountID)


        // IncomingRequestsListener gets this helper and completion.
        collectionRef.get().addOnSuccessListener (IncomingRequestsListener(this,completion))
    }

    /**
     * Requests the signed-in user sent; with no user completion never runs.
     */
    fun getSentRequests(userAccount:String,completion: (requests: ArrayList<Request>) -> Unit) {
        val user = UserManager.user ?: return


        // Matched on the signed-in user's account ID.
        val collectionRef: Query = db.collection("request").whereEqualTo("from", user.accountID)


        // SentRequestsSuccessListener gets this helper and completion.
        collectionRef.get().addOnSuccessListener (SentRequestsSuccessListener(this,completion))

    }

    /*  Request activity functions
     *
     */

    fun addRequestActivity( request: Request){
        // Two separate IDs give the sender and the receiver their own activity document for the
        // same request, each owned through userAccount.
        val IDfrom: String = UUID.randomUUID().toString()
        val IDto: String = UUID.randomUUID().toString()

        // With amount 1.5 and a receiver nickname N, this gives title "You sent N a request",
        // amount "1.5 Nano" and bannerTitle "You sent N a 1.5 Nano request".
        val requestActivityFrom = Activity(ID = IDfrom,requestID = request.ID,userAccount = request.from.account, type = "request", sender = request.from.account, receiver = request.to.account, title = "You sent " + request.to.nickName + " a request", message =  request.description, amount = "${request.amount} Nano", timeSent = request.timeSent,deleted = false,notified = false,
            bannerTitle = "You sent " + request.to.nickName + " a " + request.amount + " Nano request")
        // The receiver's copy: title "N sent you a request" using the sender's nickname, and
        // banner "N sent you a 1.5 Nano request" for an amount of 1.5.
        val requestActivityTo = Activity(ID = IDto,requestID = request.ID,userAccount = request.to.account, type = "request", sender = request.from.account, receiver = request.to.account, title =  request.from.nickName+ " sent you a request", message =  request.description, amount = "${request.amount} Nano", timeSent = request.timeSent,deleted = false,notified = false,
            bannerTitle = request.from.nickName + " sent you a " + request.amount + " Nano request")

        // Both writes are started without waiting, and neither outcome is reported.
        addActivityToDB(requestActivityFrom)
        addActivityToDB(requestActivityTo)



    }


    /**
     * Marks every request activity of this request as deleted instead of removing it.
     */
    fun deleteRequestActivity(request: Request){
        // Matches both the sender's and the receiver's activity, since both share the requestID.
        val collectionRef: Query = activityRef.whereEqualTo("requestID",request.ID).whereEqualTo("type","request")

        collectionRef.get().addOnSuccessListener { documents ->
            if( documents != null && !documents.isEmpty){
                // Each match is marked deleted and written back, so the documents stay in the
                // collection.
                for (document in documents.documents) {

                    // Parsed so updateActivityToDB can write back the full set of fields.
                    val activity = getActivity(document)
                    activity.deleted = true
                    // Writes every editable field, with deleted now true.
                    updateActivityToDB(activity)
                }
            }
        }
        return
    }

    fun addSpotMessage(spotMessage: SpotMessage) {
        // Path: spots, spot account, messages, message ID.
        val spotMessageRef = db.collection("spots").document(spotMessage!!.spotAccount).collection("messages").document(spotMessage!!.ID)

        // timeSent is a server timestamp, so it is read back as a Timestamp, which
        // getSpotMessageData converts. The model's includesTransation property is stored as
        // "includesTransaction".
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
        // set replaces any message with the same ID; the outcome is not reported.
        spotMessageRef.set(data)
        return
    }

    /**
     * Writes the changeable fields of an existing spot message.
     */
    fun updateSpotMessage(spotMessage: SpotMessage) {
        // Same path as addSpotMessage.
        val spotMessageRef = db.collection("spots").document(spotMessage!!.spotAccount).collection("messages").document(spotMessage!!.ID)

        // Sender, media and timeSent are not written, so they keep their stored values.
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

        // The cast gives update the Map<String, Any> type it takes; the message must already
        // exist.
        spotMessageRef.update(data as Map<String, Any>)

        return
    }

    /**
     * Moderator chat messages live in their own subcollection of the spot.
     */
    fun addModchatMessage(spotMessage: SpotMessage) {
        // Path: spots, spot account, modchatMessages, message ID.
        val spotMessageRef = db.collection("spots").document(spotMessage!!.spotAccount).collection("modchatMessages").document(spotMessage!!.ID)

        // Same fields as a spot message except isCharity.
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
        // set replaces any message with the same ID.
        spotMessageRef.set(data)
        return
    }

    /**
     * Writes the changeable fields of a moderator chat message.
     */
    fun updatemodChatMessage(spotMessage: SpotMessage){
        // Same path as addModchatMessage.
        var sfDocRef = db.collection("spots").document(spotMessage.spotAccount).collection("modchatMessages").document(spotMessage.ID)
        // update only, so the message must already exist.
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
     * Stores a private message in the sender's own chat tree; with no signed-in user nothing is
     * written.
     */
    fun addPrivateChatMessage(privateMessage: SpotMessage) {
        val user = UserManager.user ?: return

        //first check if the private chat exists
        val ref = db.collection("people").document(user.accountID).collection("privateChats").document(privateMessage.receiverAccount)
        // The message goes into that chat's messages subcollection under its own ID.
        val chatRef = db.collection("people").document(user.accountID).collection("privateChats").document(privateMessage.receiverAccount).collection("messages").document(privateMessage.ID)
        // Written first, before the chat document is read; timeSent is set on the server.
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

        // Then the chat document is read; AddPrivateChatMessageListener receives the reference and
        // the message.
        ref.get().addOnSuccessListener(AddPrivateChatMessageListener(ref,privateMessage));
    }

    /**
     * Creates or resets the user's chat document for person; with no signed-in user nothing is
     * written.
     */
    fun addInitialPrivateChat(person: Person){
        val user = UserManager.user ?: return

        // Keyed by the other person's account under the user's privateChats.
        val ref = db.collection("people").document(user.accountID).collection("privateChats").document(person.account)
        // set replaces the document, so muted returns to false and last message fields are
        // cleared.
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
     * Writes the receiver's copy of a private message.
     */
    fun addPrivateChatReceiverMessage(privateMessage: SpotMessage) {
        // Requires a signed-in user, though the write goes into the receiver's tree.
        if(UserManager.user == null){
            return
        }

        //first check if the private chat exists
        val ref = db.collection("people").document(privateMessage.receiverAccount).collection("privateChats").document(privateMessage.sender)
        // Same message ID as the sender's copy.
        val chatRef = db.collection("people").document(privateMessage.receiverAccount).collection("privateChats").document(privateMessage.sender).collection("messages").document(privateMessage.ID)
        // accountID is set to the receiver, and isPayoutRequest is not written in this copy.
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

        // AddPrivateChatReceiverMessageListener receives the chat reference and the message.
        ref.get().addOnSuccessListener(AddPrivateChatReceiverMessageListener(ref,privateMessage));


    }

    /**
     * Live listener on a spot's chat.
     */
    fun listenToSpotMessages(spot: Spot, completion: (listener: ListenerRegistration?, spotMessages: ArrayList<SpotMessage>) -> Unit){
        // At most the 300 newest messages are delivered, newest first.
        val userRef = db.collection("spots").document(spot.spotAccount).collection("messages").orderBy("timeSent",
            Query.Direction.DESCENDING).limit(300)
        // The listener reads the registration from the ref when a snapshot arrives, after this
        // assignment.
        val listener = Ref.ObjectRef<ListenerRegistration?>()
        // SpotMessagesEventListener gets this helper, completion and the registration box.
        listener.element = userRef.addSnapshotListener(SpotMessagesEventListener(this, completion, listener))
    }

    /**
     * Live listener on a spot's moderator chat, newest first.
     */
    fun listenTomodchatMessages(spot: Spot, completion: (listener: ListenerRegistration?, spotMessages: ArrayList<SpotMessage>) -> Unit){
        // No limit here, unlike the spot chat, so every moderator message is delivered.
        val userRef = db.collection("spots").document(spot.spotAccount).collection("modchatMessages").orderBy("timeSent",
            Query.Direction.DESCENDING)
        // Box for the registration, read by the listener when events arrive.
        val listener = Ref.ObjectRef<ListenerRegistration?>()
        // ModchatMessagesEventListener gets this helper, completion and the box.
        listener.element = userRef.addSnapshotListener(ModchatMessagesEventListener(this, completion, listener))

    }

    /**
     * Reads one spot message by ID; missing gives null, a failed read gives no completion.
     */
    fun getSpecificSpotMessages(spot: Spot, spotMessageID: String, completion: (spotMessage: SpotMessage?) -> Unit){
        // Path: spots, spot account, messages, message ID.
        val userRef = db.collection("spots").document(spot.spotAccount).collection("messages").document(spotMessageID)

        userRef.get().addOnSuccessListener { document ->

            if ((document != null) && document.exists()) {
                // Parsed with getSpotMessageData.
                val spotMessage = getSpotMessageData(document)
                completion(spotMessage)
            } else {
                completion(null)
            }
        }
    }

    /**
     * Fetches the latest spot message, or null when the chat is empty.
     */
    fun getLastSpotMessages(spot: Spot, completion: (message: SpotMessage?) -> Unit){
        // Oldest-first ordering with limitToLast(1) returns just the newest message.
        val userRef = db.collection("spots").document(spot.spotAccount).collection("messages").orderBy("timeSent",
            Query.Direction.ASCENDING).limitToLast(1)
        userRef.get().addOnSuccessListener { documents ->

            if(documents == null){
                // A null snapshot gives null.
                completion(null)
            }else if (!documents.isEmpty){
                // The single document is the newest message.
                val spotMessage = getSpotMessageData(documents.documents[0])
                completion(spotMessage)
            }else{
                completion(null)
            }
        }
    }
    /**
     * Same as getLastSpotMessages, for the moderator chat.
     */
    fun getLastModMessages(spot: Spot, completion: (message: SpotMessage?) -> Unit){
        // limitToLast(1) on ascending order gives the newest moderator message.
        val userRef = db.collection("spots").document(spot.spotAccount).collection("modchatMessages").orderBy("timeSent",
            Query.Direction.ASCENDING).limitToLast(1)
        userRef.get().addOnSuccessListener { documents ->

            if(documents == null){
                completion(null)
            }else if (!documents.isEmpty){
                // The single document is the newest message.
                val spotMessage = getSpotMessageData(documents.documents[0])
                completion(spotMessage)
            }else{
                completion(null)
            }
        }
    }

    /**
     * Live listener on the user's chat with person; with no signed-in user nothing is attached.
     */
    fun listenToPrivateChats(person: Person,  completion: (listener: ListenerRegistration?, spotMessages: ArrayList<SpotMessage>) -> Unit){
        val user = UserManager.user ?: return

        // Newest messages first, with no limit.
        val userRef = db.collection("people").document(user.accountID).collection("privateChats").document(person.account).collection("messages").orderBy("timeSent",
            Query.Direction.DESCENDING)
        val listener = Ref.ObjectRef<ListenerRegistration?>()
        // PrivateChatsEventListener gets this helper, completion and the box.
        listener.element = userRef.addSnapshotListener(PrivateChatsEventListener(this, completion, listener))
    }

    /**
     * Builds a SpotMessage from a chat document with defaults for missing fields.
     */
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
        // Amount is read as any Number.
        val amount = (messageDoc.get("amount") as? Number) ?: 0.0
        val receiverAccount = (messageDoc.get("receiverAccount") as? String) ?: ""
        val receiverUserName = (messageDoc.get("receiverUserName") as? String) ?: ""
        val blockHash = (messageDoc.get("blockHash") as? String) ?: ""
        // Holds a number when timeSent was stored as a plain number, otherwise 0.0.
        var timeSent = (messageDoc.get("timeSent") as? Number) ?: 0.0
        // Holds the value when timeSent was stored as a server timestamp.
        val timestamp = (messageDoc.get("timeSent") as? Timestamp)
        val deleted = (messageDoc.get("deleted") as? Boolean) ?: false
        val notified = (messageDoc.get("notified") as? Boolean) ?: false

        // Debug log of the numeric read.
        Log.d("TIMESENT", timeSent.toString())
        // timeSent may be stored as a plain number or as a Firestore Timestamp
        if (timeSent == 0.0) {
            // Seconds plus nanoseconds as a fraction: 100 seconds and 250000000 nanoseconds give
            // 100.25. No timestamp gives 0.
            timeSent = timestamp?.let { it.seconds + it.nanoseconds / 1e9 } ?: 0
        }

        // The trailing false and four empty strings are the image fields, filled later by
        // getImageToSpotMessage and getReceiveImageToSpotMessage.
        val spotMessage = SpotMessage(messageID,
            spotAccount, accountID, toBusiness, fromTeleport, fromLocal, message, includesTransaction, isMedia, mediaType, mediaID,
            isMarketItem, marketItemID, isPayoutRequest,isCharity, sender, senderUserName,  amount.toDouble(),blockHash, receiverAccount, receiverUserName,
            timeSent.toDouble(), notified, deleted, false, "", "", "", "")

        return spotMessage
    }

    /**
     * Sets the sender image on the given message and passes the same object on.
     */
    fun getImageToSpotMessage(spotMessage: SpotMessage, completion:  (spotMessage: SpotMessage) -> Unit){
        // Not a copy: the caller's message is changed in place.
        var message = spotMessage
        // Messages sent by the spot itself use the active_spot drawable without a lookup.
        if(spotMessage.sender == spotMessage.spotAccount){
            message.imageName = "active_spot"
            message.imageType = "drawable"
            completion(message)
        }else{
            // Otherwise the sender's person record is looked up; the callback receives the message
            // in a box together with completion.
            getPersonFromDB(spotMessage.sender, ImageToSpotMessageCallback(Ref.ObjectRef<SpotMessage>().apply { element = message }, completion))
        }
    }

    /**
     * Sets the receiver image on the given message and passes the same object on.
     */
    fun getReceiveImageToSpotMessage(spotMessage: SpotMessage, completion: (SpotMessage) -> Unit) {
        // Not a copy: the caller's message is changed in place.
        var message = spotMessage
        // Business tips come first and use business_active.
        if (spotMessage.toBusiness) {
            message.receiveImageName = "business_active"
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
            // A receiver with no person record falls back to the "profile" drawable, so the
            // completion is still called once the read succeeds.
            getPersonFromDB(spotMessage.receiverAccount, ReceiveImageLambda(Ref.ObjectRef<SpotMessage>().apply { element = message }, completion))
        }
    }
    /**
     * Copies a spot message into the flat spotchatMessages collection, keyed by message ID, with
     * the spot title added.
     */
    fun addSpotMessageAll(spotMessage: SpotMessage, spotTitle: String) {
        // Keyed by message ID, the same key as the per-spot copy.
        val docRef = db.collection("spotchatMessages").document(spotMessage.ID)
        // timeSent is set on the server; the outcome of the write is not reported.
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
    /**
     * Copies a moderator chat message into the flat modchatMessages collection with the spot
     * title.
     */
    fun addModchatMessageAll(spotMessage: SpotMessage, spotTitle: String) {
        // Keyed by message ID.
        val docRef = db.collection("modchatMessages").document(spotMessage.ID)

        // set replaces any copy with the same ID.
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
     * Copies a private message into the flat privateChatMessages collection.
     */
    fun addPrivateChatAll(spotMessage: SpotMessage) {
        // Keyed by message ID, with no spot title.
        val docRef = db.collection("privateChatMessages").document(spotMessage.ID)

        // set replaces any copy with the same ID.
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
        // With no signed-in user completion never runs.
        val user = UserManager.getUser()
        if (user != null) {
            // All chat documents under the user's privateChats.
            val dbRef = db.collection("people").document(user.accountID)
                .collection("privateChats")
            // Box holding the list PrivateChatsSuccessListener fills.
            var privateChats = Ref.ObjectRef<ArrayList<PrivateChat>>()
            privateChats.element = ArrayList()
            // A failed read never calls completion.
            dbRef.get()
                .addOnSuccessListener(PrivateChatsSuccessListener(privateChats, completion))
        }
    }
    /**
     * Reads the user's single chat document with person; with no user completion never runs.
     */
    fun getPrivateChat(person: Person, completion: (privateChat: PrivateChat?) -> Unit) {
        val user = UserManager.getUser()
        if (user != null) {
            // Keyed by the other person's account.
            val dbRef = db.collection("people").document(user.accountID)
                .collection("privateChats").document(person.account)
            // PrivateChatSuccessListener gets completion.
            dbRef.get()
                .addOnSuccessListener(PrivateChatSuccessListener(completion))
        }
    }
    //Mute Calls
    fun updateMutePrivateChat(person: Person, muted: Boolean) {
        // Sets muted on the user's chat with person; with no signed-in user nothing is written.
        val user = UserManager.getUser()
        if (user != null) {
            // Keyed by the other person's account.
            val dbRef = db.collection("people").document(user.accountID)
                .collection("privateChats").document(person.account)

            // update only, so the chat must already exist.
            dbRef.update(mapOf("muted" to muted))
        }
    }
    /**
     * Mutes or unmutes a spot chat for push messages and in Firestore.
     */
    fun updateMuteSpotChat(spot: Spot, muted: Boolean) {
        // The topic named after the spot account is changed first, even when no user is signed in.
        if (muted) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(spot.spotAccount)
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic(spot.spotAccount)
        }
        val user = UserManager.getUser()
        if (user != null) {
            // The user's own subscription record for this spot.
            val dbRef = db.collection("people").document(user.accountID)
                .collection("spotSubscriptions").document(spot.spotAccount)
            // This device's subscriber entry under the spot, keyed by device ID.
            val dbPub: DocumentReference =
                db.collection("spots").document(spot.spotAccount).collection("subscribers")
                    .document(WeNanoApp.sPrefs.deviceID)
            // Every subscriber entry of this account, covering other devices signed in with it.
            val query: Query =
                db.collection("spots").document(spot.spotAccount).collection("subscribers")
                    .whereEqualTo("accountID", user.accountID)
            // Each matching entry gets the same muted value.
            query.get()
                .addOnSuccessListener { documents ->
                    for (document in documents) {
                        document.reference.update(mapOf("muted" to muted))
                    }
                }
            // Debug log of the device ID being updated.
            Log.d("SUBSCRIBE DEVICEID:", WeNanoApp.sPrefs.deviceID)
            // update only, so the device entry must already exist.
            dbPub.update(mapOf("muted" to muted))
            // Also update only; a missing subscription record is not created.
            dbRef.update(mapOf("muted" to muted))
        }
    }
    /**
     * Lists the IDs of messages in this spot that the user reported; with no user completion never
     * runs.
     */
    fun getReportedMessages(spot: Spot, completion: (reports: ArrayList<String>) -> Unit) {
        val user = UserManager.getUser()
        if (user != null) {
            var reports = ArrayList<String>()
            // Report documents under the user are keyed by message ID, so each ID is a reported
            // message.
            val query = db.collection("people").document(user.accountID).collection("messageReports")
                .whereEqualTo("spotAccount", spot.spotAccount)
            // A failed read never calls completion.
            query.get()
                .addOnSuccessListener { documents ->
                    for (document in documents) {
                        // The document ID is the message ID, as addMessageReport writes it.
                        reports.add(document.id)
                    }
                    // Runs after the loop, with an empty list when there are no reports.
                    completion(reports)
                }
        }
    }
    /**
     * Writes a report both under the spot and under the reporter; with no signed-in user nothing
     * is written.
     */
    fun addMessageReport(spotMessage: SpotMessage, report: String, moderated: Boolean) {
        val user = UserManager.getUser()
        if (user != null) {
            // Message ID plus account ID: one report per user per message, so reporting again
            // replaces the earlier one.
            val reportID = spotMessage.ID + user.accountID
            // Spot copy, keyed by the combined report ID.
            val dbRef: DocumentReference =
                db.collection("spots").document(spotMessage.spotAccount).collection("reports")
                    .document(reportID)
            // Reporter's copy, keyed by message ID.
            val dbRef2: DocumentReference =
                db.collection("people").document(user.accountID)
                    .collection("messageReports").document(spotMessage.ID)
            // Seconds, used for the reporter's copy.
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
            // The spot copy reads the clock again, so its reportTime can differ from the other
            // copy by a second.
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
     * The personal copy lives under the reporter's account, where addMessageReport wrote it.
     */
    fun updateMessageReport(spotReport: SpotReport) {
        // Spot copy of the report, keyed by report ID.
        val dbRef: DocumentReference =
            db.collection("spots").document(spotReport.spotMessage.spotAccount)
                .collection("reports").document(spotReport.reportID)
        // Reporter's copy, keyed by message ID.
        val dbRef2: DocumentReference =
            db.collection("people").document(spotReport.reporter.account)
                .collection("messageReports").document(spotReport.spotMessage.ID)
        // Merged, so the other stored fields (messageID, reportID, accountID, reportTime) stay.
        dbRef2.set(
            mapOf(
                "report" to spotReport.reason,
                "moderated" to spotReport.moderated
            ), SetOptions.merge()
        )
        // Same merge on the spot copy, so its other fields stay as written.
        dbRef.set(
            mapOf(
                "report" to spotReport.reason,
                "moderated" to spotReport.moderated
            ), SetOptions.merge()
        )
    }
    /**
     * Subscribes this device and account to a spot's chat; with no user completion never runs.
     */
    fun subscribeToSpothub(spotAccount: String, completion: (success: Boolean) -> Unit) {
        val user = UserManager.getUser()
        if (user != null) {
            // Device entry under the spot, keyed by device ID.
            val dbPub: DocumentReference =
                db.collection("spots").document(spotAccount).collection("subscribers")
                    .document(WeNanoApp.sPrefs.deviceID)
            // The user's own subscription record for the spot.
            val dbRef: DocumentReference =
                db.collection("people").document(user.accountID)
                    .collection("spotSubscriptions").document(spotAccount)
            // The push topic is joined before any Firestore write.
            FirebaseMessaging.getInstance().subscribeToTopic(spotAccount)
            // The record is read first to choose between update and create.
            dbRef.get()
                .addOnSuccessListener { document ->
                    if (document.exists()) {
                        // An existing record keeps its muted value; only subscribes changes.
                        dbRef.update(mapOf("subscribes" to true))
                    } else {
                        // A new record starts unmuted.
                        dbRef.set(
                            mapOf(
                                "spotAccount" to spotAccount,
                                "subscribes" to true,
                                "muted" to false
                            )
                        )
                    }
                    // The device entry is replaced, so it always ends up unmuted and carries the
                    // current FCM token.
                    dbPub.set(
                        mapOf(
                            "deviceID" to WeNanoApp.sPrefs.deviceID,
                            "accountID" to user.accountID,
                            "fcmToken" to user.FCMToken,
                            "muted" to false,
                            "subscribes" to true
                        )
                    )
                    // Reported as true once the read has succeeded, without waiting for the
                    // writes.
                    completion(true)
                }
        }
    }
    /**
     * Unsubscribes this device from a spot chat; with no user completion never runs.
     */
    fun unsubscribeToSpothub(spotAccount: String, completion: (success: Boolean) -> Unit) {
        val user = UserManager.getUser()
        if (user != null) {
            // This device's subscriber entry, removed below.
            val dbPub: DocumentReference =
                db.collection("spots").document(spotAccount).collection("subscribers")
                    .document(WeNanoApp.sPrefs.deviceID)
            // The user's record, kept but marked not subscribed.
            val dbRef: DocumentReference =
                db.collection("people").document(user.accountID)
                    .collection("spotSubscriptions").document(spotAccount)
            // The push topic is left before any Firestore change.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(spotAccount)
            dbRef.get()
                .addOnSuccessListener { document ->
                    if (document.exists()) {
                        // Only an existing record is updated; none is created.
                        dbRef.update(mapOf("subscribes" to false))
                    }
                    // The device entry is deleted outright, unlike the personal record.
                    dbPub.delete()
                    // Reported as true once the read has succeeded, without waiting for the
                    // writes.
                    completion(true)
                }
        }
    }
    /**
     * Lists the spots the user is subscribed to; with no user completion never runs.
     */
    fun getSubscribedSpots(completion: (subscriptions: ArrayList<SpotChatSubscription>) -> Unit) {
        val user = UserManager.getUser()
        if (user != null) {
            // Box with an empty list for SubscribedSpotsListener to fill.
            var spots = Ref.ObjectRef<ArrayList<SpotChatSubscription>>()
            spots.element = ArrayList()
            // Only records with subscribes true.
            val query = db.collection("people").document(user.accountID)
                .collection("spotSubscriptions").whereEqualTo("subscribes", true)
            // The listener gets this helper, the box and completion.
            query.get()
                .addOnSuccessListener(SubscribedSpotsListener(this, spots, completion))
        }
    }
    /**
     * Lists the spots the user moderates; with no user completion never runs.
     */
    fun getModdedSpots(completion: (subscriptions: ArrayList<SpotChatSubscription>) -> Unit) {
        val user = UserManager.getUser()
        if (user != null) {
            // The box is typed Any? but holds a list of SpotChatSubscription.
            var spots = Ref.ObjectRef<Any?>()
            spots.element = ArrayList<SpotChatSubscription>()
            // Only entries with isModerator true, so removed moderators drop out.
            val query = db.collection("people").document(user.accountID)
                .collection("moddedSpots").whereEqualTo("isModerator", true)
            // ModdedSpotsSuccessListener gets this helper, the box and completion.
            query.get()
                .addOnSuccessListener(ModdedSpotsSuccessListener(this, spots, completion))
        }
    }
    /**
     * Reads the user's subscription record for one spot.
     */
    fun getSubscribedSpot(
        spotAccount: String,
        completion: (subscription: SpotChatSubscription?) -> Unit
    ) {
        // An empty account gives null at once, before any user check.
        if (spotAccount.isEmpty()) completion(null)
        else {
            // With no signed-in user completion never runs.
            val user = UserManager.getUser()
            if (user != null) {
                // Keyed by spot account under the user's spotSubscriptions.
                val dbRef = db.collection("people").document(user.accountID)
                    .collection("spotSubscriptions").document(spotAccount)
                // SubscribedSpotSuccessListener gets this helper and completion.
                dbRef.get()
                    .addOnSuccessListener(SubscribedSpotSuccessListener(this, completion))
            }
        }
    }

    // Spot Subscribers
    fun getSubscribers(spot: Spot, completion: (ArrayList<spotSubscriber>) -> Unit) {
        // With no signed-in user nothing is queried.
        val user = UserManager.user ?: return

        // Box with an empty list for the listener to fill.
        val subscribers = Ref.ObjectRef<ArrayList<spotSubscriber>>()
        subscribers.element = ArrayList()
        // Only entries with subscribes true.
        val collection = db.collection("spots").document(spot.spotAccount).collection("subscribers")
            .whereEqualTo("subscribes", true)
        // Completion runs only on success; a failed read never calls it, like the other reads here
        // except requestPayoutVerification. The current user's own account is left out.
        collection.get().addOnSuccessListener(SpotSubscribersSuccessListener(Ref.IntRef(), user, subscribers, completion))
    }

    fun getSubscriber(spot: Spot, person: Person, completion: (spotSubscriber?) -> Unit) {
        // Looks for the subscriber entry of person's account in this spot.
        val collection = db.collection("spots").document(spot.spotAccount).collection("subscribers")
            .whereEqualTo("accountID", person.account)
            .limit(1)
        // With limit(1) only one document is read; with no match callers get null.
        collection.get().addOnSuccessListener(SubscriberSuccessListener(completion))
    }

    // Spot Moderators
    fun getModerators(
        spot: Spot,
        spotMessage: SpotMessage?,
        completion: (ArrayList<String>) -> Unit
    ) {
        // Reads every moderator of the spot and stamps each entry with the latest message time.
        val collection = db.collection("spots").document(spot.spotAccount).collection("moderators")
        // Filled from the documents' accountID fields.
        val moderatorAccounts = ArrayList<String>()
        // A failed read never calls completion.
        collection.get().addOnSuccessListener { documents ->
            for (document in documents) {
                // A side effect of reading: each moderator entry gets latestMessageTimestamp
                // merged in, null when no message is given.
                document.reference.set(mapOf("latestMessageTimestamp" to spotMessage?.timeSent), SetOptions.merge())
                // toString turns a missing accountID into the text "null".
                val moderatorAccount = document["accountID"].toString()
                moderatorAccounts.add(moderatorAccount)
            }
            // Runs after the loop, with an empty list when there are no moderators.
            completion(moderatorAccounts)
        }
    }

    /**
     * Makes person a moderator of the spot, recorded on both the spot and the person.
     */
    fun addModerator(spot: Spot, person: Person) {
        // Sets the Person as a moderator in a Spot
        val spotModeratorRef = db.collection("spots").document(spot.spotAccount).collection("moderators").document(person.account)
        // The person's entry for this spot under moddedSpots.
        val personModerationRef = db.collection("people").document(person.account).collection("moddedSpots").document(spot.spotAccount)
        // set replaces the spot's moderator entry with just the account ID.
        spotModeratorRef.set(mapOf("accountID" to person.account))
        personModerationRef.get().addOnSuccessListener {
            // Merged, so a new moderator gets the moddedSpots entry the chat list reads (an update
            // fails when the document does not exist).
            personModerationRef.set(mapOf("spotAccount" to spot.spotAccount, "isModerator" to true), SetOptions.merge())
            // Changes only the in-memory spot object, in seconds, after the read succeeds.
            spot.lastAction = System.currentTimeMillis() / 1000.0
        }
    }

    /**
     * Removes person as moderator of the spot.
     */
    fun removeModerator(spot: Spot, person: Person) {
        // Unmarks a Person as moderator in a Spot
        val personModerationRef = db.collection("people").document(person.account).collection("moddedSpots").document(spot.spotAccount)
        // The spot's moderator entry, deleted below.
        val moderatorRef = db.collection("spots").document(spot.spotAccount).collection("moderators").document(person.account)
        // The spot entry is deleted outright.
        moderatorRef.delete()
        // The personal entry is kept with isModerator false, which getModdedSpots filters out;
        // update fails if the entry is missing.
        personModerationRef.update(mapOf("isModerator" to false))
    }

    /**
     * Reports whether a moderator entry exists for person under the spot.
     */
    fun isModerator(spot: Spot, person: Person, completion: (Boolean) -> Unit) {
        // Checks if the person is a moderator of a Spot
        val collection = db.collection("spots").document(spot.spotAccount).collection("moderators").document(person.account)
        // A failed read never calls completion.
        collection.get().addOnSuccessListener { document ->
            if (!document.exists()) {
                // No entry means not a moderator.
                completion(false)
            } else {
                completion(true)
            }
        }
    }

    // Banned users
    fun banUser(spot: Spot, subscriber: spotSubscriber) {
        // Bans are keyed by device ID, so the ban follows the device.
        val spotBannedUsersRef = db.collection("spots").document(spot.spotAccount).collection("bannedUsers").document(subscriber.deviceID)
        // The account is stored as well, so isbanned can match either the device or the account.
        spotBannedUsersRef.set(mapOf(
            "deviceID" to subscriber.deviceID,
            "accountID" to subscriber.accountID
        ))
    }

    /**
     * Lifts the ban on one device.
     */
    fun unbanUser(spot: Spot, subscriber: spotSubscriber) {
        // Same device-keyed document as banUser.
        val spotBannedUsersRef = db.collection("spots").document(spot.spotAccount).collection("bannedUsers").document(subscriber.deviceID)
        // Only the document for this device is removed; entries for the same account from other
        // devices remain.
        spotBannedUsersRef.delete()
    }

    /**
     * Reports whether this subscriber's device or account is banned in the spot.
     */
    fun isbanned(spot: Spot, subscriber: spotSubscriber, completion: (Boolean) -> Unit) {
        // Direct lookup of the device's ban entry.
        val spotBannedUsersRef = db.collection("spots").document(spot.spotAccount).collection("bannedUsers").document(subscriber.deviceID)
        // Fallback query by account, catching bans made from another device.
        val spotBannedAccountsRef = db.collection("spots").document(spot.spotAccount).collection("bannedUsers")
            .whereEqualTo("accountID", subscriber.accountID)
        // The device check runs first; the account query runs only when the device is not banned.
        spotBannedUsersRef.get().addOnSuccessListener { document ->
            if (!document.exists()) {
                // The device is not banned, so check whether the account is
                spotBannedAccountsRef.get().addOnSuccessListener { bannedAccountDocuments ->
                    completion(!bannedAccountDocuments.isEmpty)
                }
            } else {
                // The device itself is banned.
                completion(true)
            }
        }
    }

    /**
     * Live listener on a spot's bans, reporting device IDs and account IDs on every change.
     */
    fun listenForBans(spot: Spot, completion: (ArrayList<String>, ArrayList<String>, ListenerRegistration?) -> Unit) {
        // The spot's bannedUsers subcollection is watched.
        val ref = db.collection("spots").document(spot.spotAccount).collection("bannedUsers")
        // Assigned when addSnapshotListener returns and read by each event.
        var listener: ListenerRegistration? = null
        // Rebuilt on every event, so each call gets a full fresh list.
        var bannedAliases: ArrayList<String>
        var bannedAccounts: ArrayList<String>
        // Both lists are replaced before each snapshot is read.
        listener = ref.addSnapshotListener { snapshots, e ->
            bannedAliases = ArrayList()
            bannedAccounts = ArrayList()
            // On error both lists go out empty.
            if (e != null) {
                // The error is logged and completion still runs.
                Log.d(TAG,"-------> Listening to banned users failed: $e")
            } else {
                // Without an error the snapshot is expected to be present.
                snapshots!!.forEach {
                    // The document ID is the device ID that banUser used as key.
                    val currentAlias = it.id
                    // toString turns a missing accountID into the text "null".
                    val currentAccount = it["accountID"].toString()
                    bannedAccounts.add(currentAccount)
                    bannedAliases.add(currentAlias)
                }
            }
            // Runs for every event, with the registration so the caller can stop listening.
            completion(bannedAliases, bannedAccounts, listener)
        }
    }

    /**
     * Loads the person for every active subscriber of the spot; with no user completion never
     * runs.
     */
    fun getAllSubscribers(spot: Spot, completion: (ArrayList<Person>) -> Unit) {
        val user = UserManager.user ?: return

        // Box with an empty list for the listener to fill.
        val subscribers = Ref.ObjectRef<ArrayList<Person>>()
        subscribers.element = ArrayList()
        // Only entries with subscribes true.
        val collection = db.collection("spots").document(spot.spotAccount).collection("subscribers")
            .whereEqualTo("subscribes", true)
        // Each subscriber's person is looked up; completion runs once every lookup has returned.
        collection.get().addOnSuccessListener(SubscribersSuccessListener(this, Ref.IntRef(), user, subscribers, completion))
    }

    /**
     * Loads the people behind the spot's ban entries.
     */
    fun getAllBannedUsers(spot: Spot, completion: (ArrayList<Person>) -> Unit) {
        // All ban documents of the spot.
        val collection = db.collection("spots").document(spot.spotAccount).collection("bannedUsers")
        // GetAllBannedUsersListener gets this helper, a zero counter, a fresh list and completion.
        collection.get().addOnSuccessListener(GetAllBannedUsersListener(this, Ref.IntRef(), ArrayList(), completion))
    }

    /**
     * Loads the people who moderate the spot; with no user completion never runs.
     */
    fun getAllModerators(spot: Spot, completion: (ArrayList<Person>) -> Unit) {
        if (UserManager.user != null) {
            // All moderator entries of the spot.
            val collection = db.collection("spots").document(spot.spotAccount).collection("moderators")
            // GetAllModeratorsListener gets this helper, a zero counter, a fresh list and
            // completion.
            collection.get().addOnSuccessListener(GetAllModeratorsListener(this, Ref.IntRef(), ArrayList(), completion))
        }
    }

    // Reported Messages
    fun getAllReportedMessages(spot: Spot, completion: (ArrayList<SpotReport>) -> Unit) {
        // Loads every report filed under the spot.
        val allReports = Ref.ObjectRef<ArrayList<SpotReport>>()
        // Box with an empty list for the listener to fill.
        allReports.element = ArrayList()
        // The spot's own report copies, written by addMessageReport.
        val reportedMessagesRef = db.collection("spots").document(spot.spotAccount).collection("reports")
        // ReportedMessagesSuccessListener gets this helper, the spot, the box and completion.
        reportedMessagesRef.get().addOnSuccessListener(ReportedMessagesSuccessListener(this, spot, allReports, completion))
    }

    // Payout verification
    fun requestPayoutVerification(spot: Spot, location: LatLng, includesContent: Boolean, contentID: String, isFallback: Boolean, completion: (Boolean) -> Unit) {
        // With no signed-in user nothing is written and completion never runs.
        val user = UserManager.user ?: return

        // A new verification ID is made for each request.
        val verificationID = UUID.randomUUID().toString()
        // Keyed by account, so a new request from the same user replaces the earlier one and its
        // ID.
        val verificationRef = db.collection("spots").document(spot.spotAccount).collection("verificationRequest").document(user.accountID)
        // Stores where and when the user asked, with the device, the FCM token and any content
        // reference; the time is seconds as a Double.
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
            // True once the write is stored.
            completion(true)
        }.addOnFailureListener {
            Log.d(TAG, "Failed to request payout verification")
            // False on failure, after logging.
            completion(false)
        }
    }

    /**
     * Reports whether this device has a pending verification request at the spot.
     */
    fun checkForVerificationRequest(spot: Spot, completion: (Boolean) -> Unit) {
        // With no signed-in user completion never runs.
        val user = UserManager.user ?: return

        // Matched on the user model's device ID.
        val verificationRef = db.collection("spots").document(spot.spotAccount)
            .collection("verificationRequest").whereEqualTo("deviceID", user.deviceID)

        // Any match counts; a failed read never calls completion.
        verificationRef.get().addOnSuccessListener { documents ->
            completion(!documents.isEmpty)
        }
    }

    // Verification and payout
    fun getAllVerificationRequests(spot: Spot, completion: (ArrayList<Person>) -> Unit) {
        // Loads the people behind every verification request of the spot; with no user completion
        // never runs.
        if (UserManager.user != null) {
            // All request documents of the spot.
            val collection = db.collection("spots").document(spot.spotAccount).collection("verificationRequest")
            // Box with an empty list for the listener to fill.
            val verificationRequests = Ref.ObjectRef<ArrayList<Person>>()
            verificationRequests.element = ArrayList()
            // VerificationRequestsSuccessListener gets this helper, a zero counter, the box and
            // completion.
            collection.get().addOnSuccessListener(VerificationRequestsSuccessListener(this, Ref.IntRef(), verificationRequests, completion))
        }
    }

    // Verification and payout
    fun getAllPayoutVerifications(spot: Spot, completion: (ArrayList<Person>) -> Unit) {
        // Loads the people recorded as verified for payout; with no user completion never runs.
        if (UserManager.user != null) {
            // Reads the verifiedForPayout subcollection, which togglePayoutVerification writes.
            val collection = db.collection("spots").document(spot.spotAccount).collection("verifiedForPayout")
            // GetAllPayoutVerificationsListener gets this helper, a zero counter, a fresh list and
            // completion.
            collection.get().addOnSuccessListener(GetAllPayoutVerificationsListener(this, Ref.IntRef(), ArrayList(), completion))
        }
    }

    fun getPayoutVerificationRequests(
        spot: Spot,
        completion: (ArrayList<VerificationRequest>) -> Unit
    ) {
        // A fresh list for the listener to fill.
        val verificationRequests = ArrayList<VerificationRequest>()
        // Every verification request of the spot, with or without content.
        val collection = db.collection("spots").document(spot.spotAccount).collection("verificationRequest")
        // PayoutVerificationRequestsSuccessListener gets the list and completion.
        collection.get().addOnSuccessListener(PayoutVerificationRequestsSuccessListener(verificationRequests, completion))
    }

    fun getPendingPayoutRequests(
        spot: Spot,
        completion: (ArrayList<VerificationRequest>) -> Unit
    ) {
        // A fresh list for the listener to fill.
        val verificationRequests = ArrayList<VerificationRequest>()
        // Only requests that include content.
        val collection = db.collection("spots").document(spot.spotAccount)
            .collection("verificationRequest")
            .whereEqualTo("includesContent", true)
        // PendingPayoutRequestsSuccessListener gets the list and completion.
        collection.get().addOnSuccessListener(PendingPayoutRequestsSuccessListener(verificationRequests, completion))
    }

    fun getPayoutVerificationRequest(person: Person, spot: Spot, completion: (VerificationRequest?) -> Unit) {
        // Requests are keyed by account, so this reads person's current request.
        val payoutRequestRef = db.collection("spots").document(spot.spotAccount).collection("verificationRequest").document(person.account)
        // PayoutVerificationRequestSuccessListener gets completion.
        payoutRequestRef.get().addOnSuccessListener(PayoutVerificationRequestSuccessListener(completion))
    }

    fun deletePayoutVerificationRequest(spot: Spot, person: Person) {

        // Same account key as requestPayoutVerification.
        val requestRef = db.collection("spots").document(spot.spotAccount)
            .collection("verificationRequest").document(person.account)
        // The outcome of the delete is not reported.
        requestRef.delete()
    }

    fun checkPayoutVerification(spot: Spot, person: Person, completion: (Boolean) -> Unit) {
        // Verification records are keyed by account.
        val verificationRef = db.collection("spots").document(spot.spotAccount)
            .collection("verifiedForPayout").document(person.account)

        // PayoutVerificationListener gets completion; a failed read never calls it.
        verificationRef.get().addOnSuccessListener(PayoutVerificationListener(completion))
    }

    /**
     * Verifies or unverifies person for payouts at the spot.
     */
    fun togglePayoutVerification(spot: Spot, person: Person, verify: Boolean) {

        // The person's verification record under the spot.
        val verifyRef = db.collection("spots").document(spot.spotAccount)
            .collection("verifiedForPayout").document(person.account)

        // Verifying first reads the record, to choose between update and create.
        if(verify) verifyRef.get().addOnSuccessListener {docSnapshot ->


            deletePayoutVerificationRequest(spot, person)

            // An existing record gets a new verification time and is set verified.
            if(docSnapshot != null && docSnapshot.exists()){
                verifyRef.update(mapOf("timeOfVerification" to System.currentTimeMillis()/1000.0,
                        "isVerified" to true))
            }else{
                // A new record holds the account, the time in seconds and the verified flag.
                val verifyMap = mapOf("accountID" to person.account,
                        "timeOfVerification" to System.currentTimeMillis()/1000.0,
                "isVerified" to true)
                verifyRef.set(verifyMap)
            }

        }else{
            // Unverifying keeps the record and clears the flag; update fails if no record exists.
            verifyRef.update(mapOf("isVerified" to false))
        }
    }


    fun listenToPayoutVerification(spot: Spot, completion: (ArrayList<String>, ListenerRegistration?) -> Unit) {
        // The verified accounts are handed over on every change, with the registration.
        val listener = Ref.ObjectRef<ListenerRegistration?>()
        // PayoutVerificationEventListener gets completion and the box.
        listener.element = db.collection("spots").document(spot.spotAccount)
            .collection("verifiedForPayout").addSnapshotListener(PayoutVerificationEventListener(completion, listener))
    }



    /**
     * Records a check-in for the requesting account at the request's spot.
     */
    fun checkInMilestone(verificationRequest: VerificationRequest, payedOut: Boolean, amount: Double) {

        // One milestone per account and spot, keyed by spot account.
        val milestoneRef = db.collection("people").document(verificationRequest.account)
            .collection("milestones").document(verificationRequest.spotAccount)

        // set replaces any earlier milestone for this spot; time is seconds as a Double.
        milestoneRef.set(mapOf("milestoneID" to verificationRequest.verificationID,
                "spotAccount" to verificationRequest.spotAccount,
                "checkInTime" to System.currentTimeMillis()/1000.0,
                "payedOut" to payedOut,
                "amount" to amount,
                "contentID" to verificationRequest.contentID))

    }

    /**
     * Changes only the payout flag and amount of an existing milestone.
     */
    fun updateMilestone(verificationRequest: VerificationRequest, payedOut: Boolean, amount: Double) {

        // Same path as checkInMilestone.
        val milestoneRef = db.collection("people").document(verificationRequest.account)
            .collection("milestones").document(verificationRequest.spotAccount)

        // update only, so the milestone must already exist.
        milestoneRef.update(mapOf("payedOut" to payedOut, "amount" to amount))

    }

    /**
     * Completes with whether a milestone exists and, if so, whether it was paid out.
     */
    fun checkMilestone(verificationRequest: VerificationRequest, completion: (Boolean, Boolean) -> Unit){

        // Same path as checkInMilestone.
        val milestoneRef = db.collection("people").document(verificationRequest.account)
            .collection("milestones").document(verificationRequest.spotAccount)

        // A failed read never calls completion.
        milestoneRef.get().addOnSuccessListener{docSnapshot ->

            if(docSnapshot != null && docSnapshot.exists()){

                // The second value is the stored payedOut flag.
                completion(true, docSnapshot.get("payedOut") as Boolean)


            }else{
                // No milestone: neither checked in nor paid out.
                completion(false, false)
            }


        }

    }



    /**
     * Records an approved payout under the spot, keyed by the request's verification ID.
     */
    fun approvePayoutRequest(verificationRequest: VerificationRequest) {
        // Path: spots, spot account, approvedPayouts, verification ID.
        val payoutRef = db.collection("spots").document(verificationRequest.spotAccount)
            .collection("approvedPayouts").document(verificationRequest.verificationID)

        // Copies the account, content and device from the request with the approval time in
        // seconds.
        payoutRef.set(mapOf("payoutID" to verificationRequest.verificationID,
            "accountID" to verificationRequest.account,
            "contentID" to verificationRequest.contentID,
            "deviceID" to verificationRequest.deviceID,
            "timeOfPayout" to System.currentTimeMillis()/1000.0))
    }

    /**
     * Reports whether an approval exists for the request's verification ID.
     */
    fun checkApprovedPayoutRequest(verificationRequest: VerificationRequest, completion: (Boolean) -> Unit){

        // Same key as approvePayoutRequest.
        val payoutRef = db.collection("spots").document(verificationRequest.spotAccount)
            .collection("approvedPayouts").document(verificationRequest.verificationID)

        // Debug log when the check starts.
        Log.d("APP", "STARTING TO GET PAYOIUT???")

        // A failed read never calls completion.
        payoutRef.get().addOnSuccessListener{docSnapshot ->

            completion(docSnapshot != null && docSnapshot.exists())

        }

    }




    /**
     * Stores a new gallery item under its spot.
     */
    fun setMedia(spotMedia: SpotMedia){

        // Path: spots, spot account, gallery, media ID.
        val mediaRef = db.collection("spots").document(spotMedia.spot.spotAccount)
            .collection("gallery").document(spotMedia.ID)


        // Likes, tips and reports start at zero and banned starts false; the owner is stored as an
        // account.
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

        // set replaces any item with the same ID.
        mediaRef.set(mediaMap)

    }

    fun updateMedia(spotMedia: SpotMedia) {
        // Same path as setMedia.
        val mediaRef = db.collection("spots").document(spotMedia.spot.spotAccount)
            .collection("gallery").document(spotMedia.ID)

        // Likes, amountTipped and reports keep their stored values.
        mediaRef.update(mapOf(
            "description" to spotMedia.description,
            "pending" to spotMedia.pending,
            "approved" to spotMedia.approved,
            "banned" to spotMedia.banned))
    }

    /**
     * Reads one gallery item; missing gives null.
     */
    fun getSpotMedia(spot: Spot, mediaID: String, completion: (SpotMedia?) -> Unit) {
        // Path: spots, spot account, gallery, media ID.
        val mediaRef = db.collection("spots").document(spot.spotAccount)
            .collection("gallery").document(mediaID)

        // A failed read never calls completion.
        mediaRef.get().addOnSuccessListener{docSnapshot ->

            if(docSnapshot != null && docSnapshot.exists()){
                // getMediaDoc still has to load the spot and the owner before completing.
                getMediaDoc(docSnapshot){media ->
                    completion(media)
                }
            }else completion(null)
        }
    }



    /**
     * Live listener on a spot's approved gallery items.
     */
    fun listenToSpotMedia(spot: Spot, completion: (ListenerRegistration?, ArrayList<SpotMedia>) -> Unit) {
        // Assigned when addSnapshotListener returns; each completion passes it along.
        var listenerRegistration: ListenerRegistration? = null
        // Only approved items are watched.
        listenerRegistration = db.collection("spots").document(spot.spotAccount)
            .collection("gallery").whereEqualTo("approved", true).addSnapshotListener{querySnapshot, exception ->

                if(exception != null)Log.w("Firebase", "listenToSpotGallery:onError", exception)
                else if(querySnapshot != null) {
                    // Only the changes are handled, not the whole snapshot.
                    for (dc in querySnapshot.documentChanges) {
                        // Each added item is delivered alone, as a one-item list.
                        if (dc.type == DocumentChange.Type.ADDED) {

                            val mediaDoc = dc.document

                            // Each item resolves its spot and owner separately, so deliveries may
                            // arrive out of order.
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

    /**
     * Turns a gallery document into SpotMedia by also loading its spot and owner.
     */
    fun getMediaDoc(mediaDoc: DocumentSnapshot, completion: (SpotMedia?) -> Unit){

        val mediaID = mediaDoc.get("ID") as? String ?: ""
        val mediaURL =  mediaDoc.get("url") as? String ?: ""
        val mediaType = mediaDoc.get("mediaType") as? String ?: ""
        val mediaDescription = mediaDoc.get("description") as? String ?: ""
        val mediaSpotAddress = mediaDoc.get("spotAccount") as? String ?: ""
        val mediaOwnerID = mediaDoc.get("ownerAccount") as? String ?: ""
        val mediaDeviceID = mediaDoc.get("deviceID") as? String ?: ""
        // Numeric fields are read as any Number and converted when the model is built.
        val mediaTimeUploaded = mediaDoc.get("timeUploaded") as? Number ?: 0.0
        val mediaLatitude = mediaDoc.get("latitude") as? Number ?: 0.0
        val mediaLongitude = mediaDoc.get("longitude") as? Number ?: 0.0
        val mediaLikes = mediaDoc.get("likes") as? Number ?: 0
        val mediaAmountTipped = mediaDoc.get("amountTipped") as? Number ?: 0.0
        val mediaReports = mediaDoc.get("reports") as? Number ?: 0
        // Missing status flags read as false.
        val isPending = mediaDoc.get("pending") as? Boolean ?: false
        val isApproved = mediaDoc.get("approved") as? Boolean ?: false
        val isBanned = mediaDoc.get("banned") as? Boolean ?: false

        // Coordinates are combined into one LatLng.
        val coordinates = LatLng(mediaLatitude.toDouble(), mediaLongitude.toDouble())

        // An item without a spot account gives null at once.
        if(mediaSpotAddress != "") {
            // Completion waits on the spot lookup, and getSpot completes only when its read
            // succeeds.
            getSpot(mediaSpotAddress){ nearbySpot ->
                val spot = nearbySpot

                // Then the owner's person record is loaded.
                getPersonFromDB(mediaOwnerID){person ->
                     // Without the owner's person no SpotMedia can be built, as in MediaDocPersonCallback.
                     if (person == null) return@getPersonFromDB completion(null)
                     // Counters are narrowed to Int and amounts and times to Double.
                     completion(SpotMedia(mediaID,
                            mediaURL,
                            mediaType,
                            spot,
                            person,
                            mediaDeviceID,
                            mediaTimeUploaded.toDouble(),
                            coordinates, mediaLikes.toInt(), mediaAmountTipped.toDouble(),
                            mediaReports.toInt(), isPending, isApproved, isBanned, mediaDescription))
                }





            }
        }else{
            // Reached only when the spot account is empty.
            completion(null)
        }
    }


    /**
     * Checks whether this device uploaded to the spot within the last timeCheck seconds.
     */
    fun hasUploadedContentRecently(spot: Spot, timeCheck: Double, completion: (Boolean, SpotMedia?) -> Unit){

        // Uploads are matched by device, not by account.
        val deviceID = WeNanoApp.sPrefs.deviceID

        // Threshold in seconds: with timeCheck 86400, only uploads from the last day count.
        val timeSinceUploadCondition = ((System.currentTimeMillis()/1000.0) - timeCheck)

        // Items from this device newer than the threshold.
        val galleryRef = db.collection("spots").document(spot.spotAccount)
            .collection("gallery").whereEqualTo("deviceID", deviceID).whereGreaterThan("timeUploaded", timeSinceUploadCondition)

        // Only the first matching document is reported. If nothing matches, completion gets false
        // and no SpotMedia.
        galleryRef.get().addOnSuccessListener(RecentUploadListener(this, completion))
    }





    /**
     * Loads the spot's gallery items waiting for review.
     */
    fun getPendingContent(spot: Spot, completion: (ArrayList<SpotMedia>) -> Unit) {
        // Only items with pending true.
        val pendingMediaQuery = db.collection("spots").document(spot.spotAccount)
            .collection("gallery").whereEqualTo("pending", true)

        // Filled as each item finishes loading.
        var pendingList = arrayListOf<SpotMedia>()

        // A failed read never calls completion.
        pendingMediaQuery.get().addOnSuccessListener{querySnapshot ->

            var outputCount = querySnapshot.size()

            // Completion fires once every document has been converted, i.e. when the list size
            // reaches the query size less the documents that gave no media. An empty result never
            // calls completion.
            for(mediaDoc in querySnapshot) {

                // Example: three documents with one that resolves to null lower the target to two,
                // so completion runs when the second real item is added.
                getMediaDoc(mediaDoc){ media ->
                    if (media != null) pendingList.add(media) else outputCount--

                if(pendingList.count() == outputCount)completion(pendingList)
                }
            }

        }
    }

    /**
     * Loads the spot's approved gallery items.
     */
    fun getApprovedContent(spot: Spot, completion: (ArrayList<SpotMedia>) -> Unit) {
        // Only items with approved true.
        val approvedMediaQuery = db.collection("spots").document(spot.spotAccount)
            .collection("gallery").whereEqualTo("approved", true)

        // Filled as each item finishes loading.
        var approvedList = arrayListOf<SpotMedia>()

        // A failed read never calls completion.
        approvedMediaQuery.get().addOnSuccessListener{querySnapshot ->

            var outputCount = querySnapshot.size()

            // Completion fires once the list size reaches the query size less the documents that
            // gave no media, so an empty result never calls it.
            for(mediaDoc in querySnapshot){

                // Each item loads its spot and owner independently, so the list order follows
                // completion order.
                getMediaDoc(mediaDoc){ media ->
                    if (media != null) approvedList.add(media) else outputCount--
                    if(approvedList.count() == outputCount)completion(approvedList)
                }
            }

        }
    }

    /**
     * Loads the spot's banned gallery items.
     */
    fun getBannedContent(spot: Spot, completion: (ArrayList<SpotMedia>) -> Unit) {
        // Only items with banned true.
        val bannedMediaQuery = db.collection("spots").document(spot.spotAccount)
            .collection("gallery").whereEqualTo("banned", true)

        // Filled as each item finishes loading.
        var bannedList = arrayListOf<SpotMedia>()

        // A failed read never calls completion.
        bannedMediaQuery.get().addOnSuccessListener{querySnapshot ->

            var outputCount = querySnapshot.size()

            // Completion fires once the list size reaches the query size less the documents that
            // gave no media, so an empty result never calls it.
            for(mediaDoc in querySnapshot){

                // Each item loads its spot and owner independently, so the list order follows
                // completion order.
                getMediaDoc(mediaDoc){ media ->
                    if (media != null) bannedList.add(media) else outputCount--
                    if(bannedList.count() == outputCount)completion(bannedList)
                }
            }

        }
    }



    /**
     * Live listener on one spot document with a fixed account ID; each change is delivered with
     * fresh coordinates and the registration.
     */
    fun listenToIss(completion: (getIss: Spot, listenerDoc: ListenerRegistration?) -> Unit) {
        // Stays null until addSnapshotListener returns.
        var listenerRegistration: ListenerRegistration? = null


        // The watched document ID is written into the code.
        listenerRegistration = db.collection("spots").document("nano_3fbrey95jwskz8zax1ssc5jzbih6gxfbtw4qwsn8pssxcnq7c87nx135bwxu")
            .addSnapshotListener{docSnapshot, exception ->

                if(exception != null)Log.w("Firebase", "ISSLocation:onError", exception)
                else if(docSnapshot != null) {

                    // Coordinates are read from the snapshot itself, as any Number.
                    val lastKnownLongitude = docSnapshot.get("locationLongitude") as? Number ?: 0.0
                    val lastKnownLatitude = docSnapshot.get("locationLatitude") as? Number ?: 0.0

                    // An event that arrives before the registration is assigned is skipped.
                    if(listenerRegistration != null) {

                        // The full spot is loaded again with getSpot for each change.
                        getSpot("nano_3fbrey95jwskz8zax1ssc5jzbih6gxfbtw4qwsn8pssxcnq7c87nx135bwxu") {iss ->

                            completion(iss.copy(latitude = lastKnownLatitude.toDouble(), longitude = lastKnownLongitude.toDouble()), listenerRegistration)

                        }

                    }
                }

            }

    }



    /**
     * p becomes 10^decimals. For example, round(3.14159, 2) gives p = 100, rint(314.159) = 314, and
     * 314 / 100 = 3.14. Math.rint rounds halves to even, so round(0.125, 2) gives 0.12.
     */
    private fun round(value: Double, decimals: Int): Double {
        var p = 1.0
        // Multiplies p by ten once per decimal place; zero or negative decimals leave p at 1.0,
        // which rounds to a whole number.
        for (i in 0 until decimals) {
            p *= 10
        }
        // Math.rint returns the nearest whole number, which is then scaled back down.
        return Math.rint(value * p) / p
    }




    /**
     * Stores a new market item and reports true or false.
     */
    fun addMarketItem(marketItem: MarketItem, completion: (Boolean) -> Unit){
        // Keyed by the item's own ID.
        val newMarketItem = db.collection("marketItems").document(marketItem.marketItemID)
        // Every field is written, including the sale fields.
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
        // set replaces any item with the same ID.
        newMarketItem.set(newMarketItemData).addOnSuccessListener {
            completion(true)
        }.addOnFailureListener {
            // Any write failure becomes false.
            completion(false)
        }
    }

    // Firestore calls for market items, charities, donations and spot membership checks.
    fun updateMarketItem(marketItem: MarketItem, completion: (Boolean) -> Unit) {
        // Same key as addMarketItem.
        val doc = db.collection("marketItems").document(marketItem.marketItemID)
        // ID, spot, seller and listing time are left out, so they keep their stored values.
        val data = mapOf(
            "title" to marketItem.title,
            "description" to marketItem.description,
            "quantity" to marketItem.quantity,
            "price" to marketItem.price,
            "priceLocalCurrency" to marketItem.priceLocalCurrency,
            "imagePath" to marketItem.imagePath,
            "active" to marketItem.active,
            "sold" to marketItem.sold,
            "timeSold" to marketItem.timeSold,
            "buyer" to marketItem.buyer,
            "onWeNanoMarket" to marketItem.onWeNanoMarket
        )
        // update only, so the item must already exist; a missing item reports false.
        doc.update(data)
            .addOnSuccessListener { completion(true) }
            .addOnFailureListener { completion(false) }
    }

    /**
     * Lists a spot's active items listed within the last 30 days.
     */
    fun getMarketItems(spot: Spot, completion: (ArrayList<MarketItem>) -> Unit) {
        // A fresh list, returned through completion.
        val items = ArrayList<MarketItem>()
        // The window is 30 × 24 × 60 × 60 = 2592000 seconds before now.
        db.collection("marketItems")
            .whereEqualTo("spotID", spot.spotAccount)
            .whereEqualTo("active", true)
            .whereGreaterThan("timeOfListing", System.currentTimeMillis().toDouble() / 1000.0 - 30 * 24 * 60 * 60)
            .get()
            .addOnSuccessListener { querySnapshot ->
                querySnapshot?.documents?.forEach { document ->
                    val item = getMarketItemFromDoc(document)
                    // Sold items stay visible for one day after the sale
                    if (!item.sold || (item.sold && item.timeSold > System.currentTimeMillis().toDouble() / 1000.0 - 24 * 60 * 60)) {
                        // Example: an item sold 3600 seconds ago is kept; one sold 90000 seconds
                        // ago, beyond 86400, is dropped.
                        items.add(item)
                    }
                }
                // Runs after the loop, with an empty list when nothing matches; a failed query
                // never calls it.
                completion(items)
            }
    }

    /**
     * Reads one market item; missing gives null.
     */
    fun getMarketItem(marketItemID: String, completion: (MarketItem?) -> Unit) {
        db.collection("marketItems").document(marketItemID)
            .get()
            .addOnSuccessListener { document ->
                if (document?.exists() == true) {
                    // Parsed with getMarketItemFromDoc.
                    completion(getMarketItemFromDoc(document))
                } else {
                    // A failed read never calls completion; only a missing item gives null.
                    completion(null)
                }
            }
    }

    /**
     * Counts the user's active, unsold items listed in the last 30 days at this spot; with no user
     * completion never runs.
     */
    fun canAddNewItems(spot: Spot, completion: (Int) -> Unit) {
        UserManager.user?.let { user ->
            db.collection("marketItems")
                .whereEqualTo("spotID", spot.spotAccount)
                .whereEqualTo("active", true)
                .whereEqualTo("seller", user.accountID)
                .whereEqualTo("sold", false)
                .whereGreaterThan("timeOfListing", System.currentTimeMillis().toDouble() / 1000.0 - 30 * 24 * 60 * 60)
                .get()
                .addOnSuccessListener { querySnapshot ->
                    val count = querySnapshot?.documents?.size ?: 0
                    // The caller compares this count with its own limit.
                    completion(count)
                }
        }
    }

    /**
     * Lists the user's active, unsold items at this spot; with no user completion never runs.
     */
    fun getUsersItems(spot: Spot, completion: (ArrayList<MarketItem>) -> Unit) {
        // A fresh list, returned through completion.
        val items = ArrayList<MarketItem>()
        UserManager.user?.let { user ->
            db.collection("marketItems")
                .whereEqualTo("spotID", spot.spotAccount)
                .whereEqualTo("active", true)
                .whereEqualTo("seller", user.accountID)
                .whereEqualTo("sold", false)
                .get()
                .addOnSuccessListener { querySnapshot ->
                    querySnapshot?.documents?.forEach { document ->
                        val item = getMarketItemFromDoc(document)
                        // Added in query order; unlike canAddNewItems, no 30-day window applies.
                        items.add(item)
                    }
                    // Runs after the loop; a failed query never calls it.
                    completion(items)
                }
        }
    }

    /**
     * Builds a MarketItem with defaults for missing fields.
     */
    fun getMarketItemFromDoc(doc: DocumentSnapshot): MarketItem {
        val marketItemID = doc["marketItemID"] as? String ?: ""
        val spotID = doc["spotID"] as? String ?: ""
        val seller = doc["seller"] as? String ?: ""
        val title = doc["title"] as? String ?: ""
        val description = doc["description"] as? String ?: ""
        // Numbers are read as any Number and narrowed when the model is built.
        val quantity = doc["quantity"] as? Number ?: 0
        val price = doc["price"] as? Number ?: 0.0
        val priceLocalCurrency = doc["priceLocalCurrency"] as? Number ?: 0.0
        val timeOfListing = doc["timeOfListing"] as? Number ?: 0.0
        val imagePath = doc["imagePath"] as? String ?: ""
        val active = doc["active"] as? Boolean ?: false
        val sold = doc["sold"] as? Boolean ?: false
        val timeSold = doc["timeSold"] as? Number ?: 0.0
        val buyer = doc["buyer"] as? String ?: ""
        val onWeNanoMarket = doc["onWeNanoMarket"] as? Boolean ?: false

        // Positional arguments in the constructor's order.
        return MarketItem(
            marketItemID, spotID, seller, title, description,
            quantity.toInt(), price.toDouble(), priceLocalCurrency.toDouble(),
            timeOfListing.toDouble(), imagePath, active, sold,
            timeSold.toDouble(), buyer, onWeNanoMarket
        )
    }

    // MARK: Charity

    fun getCharity(charityID: String, completion: (Charity?) -> Unit) {
        // Charities are keyed by charity ID; missing gives null, a failed read gives no
        // completion.
        db.collection("charity").document(charityID)
            .get()
            .addOnSuccessListener { document ->
                if (document?.exists() == true) {
                    // Parsed with getCharityFromDoc.
                    completion(getCharityFromDoc(document))
                } else {
                    completion(null)
                }
            }
    }

    /**
     * Writes the editable fields of an existing charity.
     */
    fun updateCharity(charity: Charity) {
        // charityID, host and the start and end times are left out, so they keep their stored
        // values.
        db.collection("charity").document(charity.charityID)
            .update(mapOf(
                "organization" to charity.organization,
                "orgDescription" to charity.orgDescription,
                "orgWebSite" to charity.orgWebSite,
                "title" to charity.title,
                "shortDescription" to charity.shortDescription,
                "description" to charity.description,
                "charityWebsite" to charity.charityWebSite,
                "goalAmount" to charity.goalAmount,
                "currency" to charity.currency,
                "NANODonated" to charity.NANODonated,
                "donors" to charity.donors,
                "fullyFunded" to charity.fullyFunded,
                "isActive" to charity.isActive
            ))
    }

    /**
     * Live listener on one charity; completion runs on every change.
     */
    fun listenToCharity(charityID: String, completion: (ListenerRegistration?, Charity?) -> Unit) {
        // Assigned when addSnapshotListener returns and read by each event.
        var listener: ListenerRegistration? = null

        // One charity document is watched.
        listener = db.collection("charity").document(charityID)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // On error both values are null, so the caller does not get the registration
                    // from this call.
                    completion(null, null)
                    return@addSnapshotListener
                }

                val doc = snapshot
                if (doc?.exists() == true) {
                    // A present document is delivered with the registration.
                    completion(listener, getCharityFromDoc(doc))
                } else {
                    // A missing document also gives null for both values.
                    completion(null, null)
                }
            }
    }

    /**
     * Builds a Charity with defaults for missing fields.
     */
    fun getCharityFromDoc(doc: DocumentSnapshot): Charity {
        val charityID = doc["charityID"] as? String ?: ""
        val organization = doc["organization"] as? String ?: ""
        val orgDescription = doc["orgDescription"] as? String ?: ""
        val orgWebSite = doc["orgWebSite"] as? String ?: ""
        val host = doc["host"] as? String ?: ""
        val title = doc["title"] as? String ?: ""
        val shortDescription = doc["shortDescription"] as? String ?: ""
        val description = doc["description"] as? String ?: ""
        val charityWebsite = doc["charityWebsite"] as? String ?: ""
        val goalAmount = doc["goalAmount"] as? Number ?: 0.0
        // A missing currency defaults to "NANO".
        val currency = doc["currency"] as? String ?: "NANO"
        val nanoDonated = doc["NANODonated"] as? Number ?: 0.0
        // Donor count is read as any Number and narrowed to Int.
        val donors = doc["donors"] as? Number ?: 0
        val timeStarts = doc["timeStarts"] as? Number ?: 0.0
        val timeEnds = doc["timeEnds"] as? Number ?: 0.0
        val fullyFunded = doc["fullyFunded"] as? Boolean ?: false
        val isActive = doc["isActive"] as? Boolean ?: false

        // Positional arguments in the constructor's order.
        return Charity(
            charityID, organization, orgDescription, orgWebSite, host, title,
            shortDescription, description, charityWebsite, goalAmount.toDouble(),
            currency, nanoDonated.toDouble(), donors.toInt(), timeStarts.toDouble(),
            timeEnds.toDouble(), fullyFunded, isActive
        )
    }

    /**
     * Records a donation and adds its amount to the donor's running total.
     */
    fun addDonationToCharity(spot: Spot, charity: Charity, person: Person, amount: Double, completion: (Boolean) -> Unit) {
        // A fresh ID for each donation record.
        val donationID = UUID.randomUUID().toString()
        // The donation record is written first, without waiting; time is in whole seconds.
        db.collection("donations").document(donationID)
            .set(mapOf(
                "donationID" to donationID,
                "charityID" to charity.charityID,
                "spotAccount" to spot.spotAccount,
                "charityTitle" to charity.title,
                "donor" to person.account,
                "amount" to amount,
                "timeOfDonation" to (System.currentTimeMillis() / 1000)
            ))

        // One donor entry per account under the charity.
        val donorRef = db.collection("charity").document(charity.charityID)
            .collection("donors").document(person.account)
        // The donor entry is read to carry the earlier total forward.
        donorRef.get()
            .addOnSuccessListener { document ->
                var donarAmount = 0.0

                // The earlier total is used only when the entry exists.
                if (document?.exists() == true) {
                    // Example: a stored total of 2.0 and a new donation of 0.5 give 2.5.
                    donarAmount = (document["amountDonated"] as? Number)?.toDouble() ?: 0.0
                }

                // set replaces the whole donor document. The lat and lon values are null when
                // person.location is null.
                donorRef.set(mapOf(
                        "donor" to person.account,
                        "amountDonated" to (amount + donarAmount),
                        "nickname" to person.nickName,
                        "lat" to person.location?.latitude,
                        "lon" to person.location?.longitude,
                        "locality" to person.country
                    ))
                // True once the read has succeeded, without waiting for the writes; a failed read
                // never calls completion.
                completion(true)
            }
    }

    /**
     * Adds up the donor totals under a charity.
     */
    fun getCharityAmount(charityID: String, completion: (Double, Int) -> Unit) {
        // One document per donor.
        val donorsRef = db.collection("charity").document(charityID).collection("donors")

        // The running sum.
        var totalAmount = 0.0
        donorsRef.get()
            .addOnSuccessListener { querySnapshot ->
                val count = querySnapshot?.documents?.size ?: 0
                querySnapshot?.documents?.forEach { document ->
                    val donationAmount = (document["amountDonated"] as? Number)?.toDouble() ?: 0.0
                    // Example: donors with 2.0 and 0.5 give a total of 2.5 and a count of 2.
                    totalAmount += donationAmount
                }
                // A failed read never calls completion.
                completion(totalAmount, count)
            }
    }

    /**
     * Lists a charity's donors, largest total first.
     */
    fun getDonors(charityID: String, completion: (ArrayList<Donor>) -> Unit) {
        // A fresh list, returned through completion.
        val donors = ArrayList<Donor>()
        // Ordered by amountDonated in descending order.
        val donorRef = db.collection("charity").document(charityID)
            .collection("donors")
            .orderBy("amountDonated", Query.Direction.DESCENDING)

        // A failed read never calls completion.
        donorRef.get()
            .addOnSuccessListener { querySnapshot ->
                querySnapshot?.documents?.forEach { document ->
                    val donorAccount = document["donor"] as? String ?: ""
                    val amountDonated = document["amountDonated"] as? Number ?: 0.0
                    val nickname = document["nickname"] as? String ?: ""
                    // Coordinates stay null when missing or not Double, matching the nullable
                    // values addDonationToCharity may store.
                    val lat = document["lat"] as? Double
                    val lon = document["lon"] as? Double
                    val locality = document["locality"] as? String ?: ""

                    donors.add(Donor(donorAccount, amountDonated.toDouble(), nickname,
                        Pair(lat, lon), locality))
                }
                // Runs after the loop, with an empty list when there are no donors.
                completion(donors)
            }
    }

    // MARK: Check Is Member Function

    fun checkIsMember(spot: Spot, person: Person, completion: (Boolean) -> Unit) {
        // Membership is recorded as a document under the spot, keyed by account; a failed read
        // never calls completion.
        db.collection("spots").document(spot.spotAccount)
            .collection("members").document(person.account)
            .get()
            .addOnSuccessListener { document ->
                completion(document?.exists() == true)
            }
    }

    // Toggles spot memberships, lists and observes a spot's members, and holds the
    // companion parsers that turn Firestore documents into spots, businesses and heat data.
    fun toggleMembership(spot: Spot, person: Person,add: Boolean,payed:Boolean,amount:Double) {

        //needs to be added or deleted on both, people and spot
        val memberRefSpot = db.collection("spots").document(spot.spotAccount)
            .collection("members").document(person.account)

        // The person's record of the same membership.
        val memberRefPeople = db.collection("people").document(person.account)
            .collection("memberships").document(spot.spotAccount)

        // Adding writes both records and removing deletes both.
        if (add) {
            // set replaces any earlier membership; the start time is whole seconds and duration is
            // 0.0.
            memberRefSpot.set(
                mapOf(
                    "accountID" to person.account,
                    "username" to person.nickName,
                    "timeMemberStart" to System.currentTimeMillis()/1000,//in seconds
                    "payed" to payed,
                    "price" to amount,
                    "duration" to 0.0
                )
            )
            // The person's copy carries the spot account instead of the username.
            memberRefPeople.set(
                mapOf(
                    "spotAccount" to spot.spotAccount,
                    "timeMemberStart" to System.currentTimeMillis()/1000,//in seconds
                    "payed" to payed,
                    "price" to amount,
                    "duration" to 0.0
                )
            )
        } else {
            // Both records are deleted; neither outcome is reported.
            memberRefPeople.delete()
            memberRefSpot.delete()
        }
    }


    /**
     * Loads the person for every member of the spot; with no signed-in user completion never runs.
     */
    fun getAllMembers(spot:Spot, completion: (members: ArrayList<Person>) -> Unit) {

        if(UserManager.user == null)
            return

        // Filled as each person read returns.
        var members = ArrayList<Person>()
        // Counts reads still in flight; all increments happen in the loop before any read callback
        // runs, since those callbacks are queued on the same main thread.
        var counter = 0

        // Member documents are keyed by account ID.
        db.collection("spots").document(spot.spotAccount).collection("members").get()
            .addOnSuccessListener { result ->
                for (memberDoc in result) {
                    // One increment per member document.
                    counter++

                    db.collection("people").document(memberDoc.id).get().addOnSuccessListener { personDoc ->
                        val member = getPersonDoc(personDoc)
                        // getPersonDoc always returns a Person, so a missing people document adds
                        // a default-filled entry.
                        if(member!= null)
                            members.add(member)

                        // One decrement per finished read.
                        counter--

                        if(counter <= 0){
                            // Runs once the last outstanding read has returned.
                            completion(members)
                        }
                    }
                }
                // no members: nothing to fetch, report the empty list right away
                if (result.isEmpty) {
                    // With no member documents nothing is fetched, so the empty list is sent here.
                    completion(members)
                }
            }
    }


    // Listen for the spot's members
    fun listenForMembers(spot: Spot, completion: (members: ArrayList<String>, listenerRegistration: ListenerRegistration?) -> Unit) {
        // The whole member list is handed over on every change, with the registration.
        val listener = Ref.ObjectRef<ListenerRegistration?>()
        listener.element = db.collection("spots").document(spot.spotAccount).collection("members")
            .addSnapshotListener(MembersListener(Ref.ObjectRef<ArrayList<String>>().apply { element = ArrayList() }, completion, listener))
    }

    /**
     * The parsers in the companion can be called without an instance;
     * getAllSpotsFromDocumentSnapshot and the business lookups use them.
     */
    companion object {
        /**
         * Builds a Spot from a spot document with defaults for missing fields.
         */
        fun getSpotInfoFromDB(spotDoc: DocumentSnapshot):Spot {

            val spotAccount = spotDoc.get("spotAccount") as? String ?: ""

            val title = spotDoc.get("title") as? String ?: ""
            val address = spotDoc.get("address") as? String ?: ""
            val hostedAccount = spotDoc.get("hostedAccount") as? String ?: ""

            // Amounts are read as any Number and turned into Double.
            val initialAmount = spotDoc.get("initialAmount") as? Number ?: 0.0
            val remainingAmount = spotDoc.get("remainingAmount") as? Number ?: 0.0

            // The encrypted seed and iv are copied through as stored text.
            val encryptedSeed = spotDoc.get("encryptedSeed") as? String ?: ""
            val iv = spotDoc.get("iv") as? String ?: ""

            val isPublic = spotDoc.get("isPublic") as? Boolean ?: false

            // Firestore returns whole numbers as Long, so it is read as Number.
            val nrOfPayouts = (spotDoc.get("nrOfPayouts") as? Number)?.toInt() ?: 0
            val minPayout = spotDoc.get("minPayout") as? Number ?: 0.0

            val timeStarted = spotDoc.get("timeStarted") as? Number ?: 0.0

            // Coordinates are read as any Number.
            val locationLat = spotDoc.get("locationLatitude") as? Number ?: 0.0
            val locationLng = spotDoc.get("locationLongitude") as? Number ?: 0.0
            // Distance is accepted only as Long.
            val distancePayout = spotDoc.get("distancePayout") as? Long ?: 0L

            val active = spotDoc.get("active") as? Boolean ?: false
            val removed = spotDoc.get("removed") as? Boolean ?: false

            // Days and end time are read as any Number and turned into Double.
            val daysBetweenPayout = spotDoc.get("daysBetweenPayout") as? Number ?: 0.0
            val timeEnds = spotDoc.get("timeEnds") as? Number ?: 0.0

            val refundAccount = spotDoc.get("refundAccount") as? String ?: ""

            val allowContributions = spotDoc.get("allowContributions") as? Boolean ?: false

            // A missing isGlobal counts as global.
            val isGlobal = spotDoc.get("isGlobal") as? Boolean ?: true

            val customMessage =
                spotDoc.get("customMessage") as? String ?: "Tell your friends!"
            // A missing chat setting defaults to "Teleport".
            val chatLocalization = spotDoc.get("chatLocalization") as? String ?: "Teleport"

            val payoutRestriction = spotDoc.get("payoutRestriction") as? Boolean ?: false
            val payoutContentRequirement =
                spotDoc.get("payoutContentRequirement") as? Boolean ?: false
            val payoutContentType = spotDoc.get("payoutContentType") as? String ?: ""

            val verificationInstructions =
                spotDoc.get("verificationInstructions") as? String ?: ""

            val chatRestriction = spotDoc.get("chatRestriction") as? Boolean ?: false

            val spotImage = spotDoc.get("spotImage") as? String ?: ""

            val totalPayedOut = spotDoc.get("totalPayedOut") as? Number ?: 0.0

            val allowContent = spotDoc.get("allowContent") as? Boolean ?: false
            // A missing moderateContent counts as moderated.
            val moderateContent = spotDoc.get("moderateContent") as? Boolean ?: true


            val hasMarketplace = spotDoc.get("hasMarketplace") as? Boolean ?: false

            val hasWeNanoMarket = spotDoc.get("hasWeNanoMarket") as? Boolean ?: false


            val isMilestone = spotDoc.get("isMilestone") as? Boolean ?: false

            val spotIconImage = spotDoc.get("spotIconImage") as? String ?: ""

            val isCharity = spotDoc.get("isCharity") as? Boolean ?: false

            val charityID = spotDoc.get("charityID") as? String ?: ""

            val sponsorID = spotDoc.get("sponsorID") as? String ?: ""

            val isSponsored = spotDoc.get("isSponsored") as? Boolean ?: false

            // Positional arguments in the constructor's order; the argument after
            // payoutContentType is fixed at "".
            return Spot(spotAccount, title, address, initialAmount.toDouble(), remainingAmount.toDouble(), locationLat.toDouble(), locationLng.toDouble(), isPublic, minPayout.toDouble(), nrOfPayouts, encryptedSeed, iv, hostedAccount, distancePayout, daysBetweenPayout.toDouble(), active, removed, timeStarted.toDouble(), allowContributions, timeEnds.toDouble(), refundAccount,isGlobal, customMessage, chatLocalization, payoutRestriction, payoutContentRequirement, payoutContentType, "", verificationInstructions, chatRestriction, spotImage, totalPayedOut.toDouble() ,allowContent,moderateContent, hasMarketplace, hasWeNanoMarket, isMilestone,spotIconImage,isCharity, charityID, sponsorID, isSponsored)
        }

        /**
         * Builds a Business from a business document with defaults for missing fields.
         */
        fun getBusinessFromDB(businessDoc: DocumentSnapshot): Business {

            val ID = businessDoc.get("ID") as? String ?: ""
            val userID = businessDoc.get("userID") as? String ?: ""

            val title = businessDoc.get("title") as? String ?: ""
            val shortDescription = businessDoc.get("shortDescription") as? String ?: ""
            val description = businessDoc.get("description") as? String ?: ""

            val website = businessDoc.get("website") as? String ?: ""
            val email = businessDoc.get("email") as? String ?: ""

            val category = businessDoc.get("category") as? String ?: ""

            // Coordinates are read as any Number and turned into Double.
            val latitude = businessDoc.get("latitude") as? Number ?: 0.0
            val longitude = businessDoc.get("longitude") as? Number ?: 0.0

            val address = businessDoc.get("address") as? String ?: ""

            val city = businessDoc.get("city") as? String ?: ""
            val country = businessDoc.get("country") as? String ?: ""

            // Missing flags all read as false.
            val acceptsTip = businessDoc.get("acceptsTip") as? Boolean ?: false
            val acceptsNano = businessDoc.get("acceptsNano") as? Boolean ?: false

            val isVerified = businessDoc.get("isVerified") as? Boolean ?: false
            val isOpen = businessDoc.get("isOpen") as? Boolean ?: false

            val isActive = businessDoc.get("isActive") as? Boolean ?: false
            val isSpotOpen = businessDoc.get("isSpotOpen") as? Boolean ?: false

            val isApproved = businessDoc.get("isApproved") as? Boolean ?: false

            val spotAccount = businessDoc.get("spotAccount") as? String ?: ""
            val tipAccount = businessDoc.get("tipAccount") as? String ?: ""
            val mainAccount = businessDoc.get("mainAccount") as? String ?: ""


            // Named arguments for every field, then a trailing null argument.
            return Business(
                ID = ID,
                userID = userID,
                title = title,
                shortDescription = shortDescription,
                description = description,
                website = website,
                email = email,
                category = category,
                latitude = latitude.toDouble(),
                longitude = longitude.toDouble(),
                address = address,
                city = city,
                country = country,
                acceptsTip = acceptsTip,
                acceptsNano = acceptsNano,
                isVerified = isVerified,
                isOpen = isOpen,
                isActive = isActive,
                isSpotOpen = isSpotOpen,
                isApproved = isApproved,
                spotAccount = spotAccount,
                tipAccount = tipAccount,
                mainAccount = mainAccount,
                null
            )
        }

        /**
         * Builds a Heat entry using the snapshot's typed getters.
         */
        fun getHeatData(heatDoc: DocumentSnapshot): Heat {

            val accountID = heatDoc.getString("accountID") ?: ""

            // A missing coordinate gives 0.0.
            val lat = heatDoc.getDouble("latitude") ?: 0.0
            val lng = heatDoc.getDouble("longitude") ?: 0.0

            // A missing update time gives 0.0.
            val timeUpdated = heatDoc.getDouble("timeUpdated") ?: 0.0

            val active = heatDoc.getBoolean("active") ?: false


            // Argument order is account, time, location, active, unlike the field order in
            // addHeat's map.
            return Heat(accountID,timeUpdated,LatLng(lat,lng),active)
        }


    }
}
