package com.obneren.WeNanoLight.Firebase

import com.google.android.libraries.maps.model.LatLng
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.obneren.WeNanoLight.Business
import com.obneren.WeNanoLight.Models.Heat
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.UserManager

// Toggles spot memberships, lists and observes a spot's members, and holds the
// companion parsers that turn Firestore documents into spots, businesses and heat data.
class FirebaseHelper {

    private val db: FirebaseFirestore = Firebase.firestore

    /**
     * Membership is stored on both sides: under the spot keyed by the person's account, and under
     * the person keyed by the spot account. Either side can then be read without a query.
     */
    fun toggleMembership(spot: Spot, person: Person,add: Boolean,payed:Boolean,amount:Double) {

        //needs to be added or deleted on both, people and spot
        val memberRefSpot = db.collection("spots").document(spot.spotAccount)
            .collection("members").document(person.account)

        val memberRefPeople = db.collection("people").document(person.account)
            .collection("memberships").document(spot.spotAccount)

        if (add) {
            // Start time is whole seconds, e.g. 12_345 ms / 1000 = 12. The two documents read the
            // clock separately, so their start times can differ by a second.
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
            // No accountID or username here; the document path under people already names the
            // person.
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
            memberRefPeople.delete()
            memberRefSpot.delete()
        }
    }


    /**
     * Returns without calling completion when no user is signed in, so callers must not wait on it
     * in that case.
     */
    fun getAllMembers(spot:Spot, completion: (members: ArrayList<Person>) -> Unit) {

        if(UserManager.user == null)
            return

        var members = ArrayList<Person>()
        var counter = 0

        // Firestore success listeners run on the main thread, so the loop counts every member
        // before any person fetch below can decrement. Completion therefore fires once, after the
        // last fetch, with members in fetch-completion order.
        db.collection("spots").document(spot.spotAccount).collection("members").get()
            .addOnSuccessListener { result ->
                for (memberDoc in result) {
                    counter++

                    db.collection("people").document(memberDoc.id).get().addOnSuccessListener { personDoc ->
                        val member = getPersonInfoFromDB(personDoc)
                        // A member whose person document gives no Person is skipped but still
                        // counted, so the list can be shorter than the member count.
                        if(member!= null)
                            members.add(member)

                        counter--

                        if(counter <= 0){
                            completion(members)
                        }
                    }
                }
                // no members: nothing to fetch, report the empty list right away
                if (result.isEmpty) {
                    completion(members)
                }
            }
    }


    // Listen for members added to the spot
    fun listenForMembers(spot: Spot,completion:  (addedMembers: ArrayList<String>, listenerRegistration: ListenerRegistration) -> Unit) {

        // Listen to the spot's members collection
        val membersColRef =
            db.collection("spots").document(spot.spotAccount).collection("members")

        // A nullable var so the listener can remove its own registration. It is assigned when
        // addSnapshotListener returns, before any snapshot is delivered.
        var listenerReg: ListenerRegistration? = null
        var addedMembers: ArrayList<String>

        listenerReg = membersColRef
            .addSnapshotListener { snapshots, e ->
                if (e != null) {
                    // Errors are dropped and the listener stays registered.
                    return@addSnapshotListener
                }
                if (snapshots != null && !snapshots.isEmpty) {
                    // Only a non-empty cached snapshot ends listening without reporting. An empty
                    // cached snapshot falls through to the loop with no changes.
                    if (snapshots.metadata.isFromCache) {
                        // snapshot comes from the local cache: stop listening
                        listenerReg?.remove()
                        return@addSnapshotListener
                    }
                }

                // The first snapshot lists every existing member as ADDED, and listening stops
                // after it is handled unless local writes are pending. Callers in effect get the
                // current member set.
                for (dc in snapshots!!.documentChanges) {
                    val memberID = dc.document.id
                    when (dc.type) {
                        DocumentChange.Type.ADDED -> {
                            // A new list per change, so completion runs once per added member with
                            // a one-element list.
                            addedMembers = ArrayList()
                            addedMembers.add(memberID)

                            completion(addedMembers, listenerReg!!)
                        }

                        // Edits and removals of members are not reported.
                        DocumentChange.Type.MODIFIED -> {
                        }
                        DocumentChange.Type.REMOVED -> {
                        }
                    }
                }
                // stop listening once a snapshot without pending local writes has been handled
                if(!snapshots.metadata.hasPendingWrites()){
                    listenerReg?.remove()
                }
            }
    }

    companion object {
        /**
         * Any missing field, or one stored as another type, falls back to a default instead of
         * failing. Numbers are read as Number because Firestore returns whole values as Long and
         * fractions as Double.
         */
        fun getSpotInfoFromDB(spotDoc: DocumentSnapshot):Spot {

            val spotAccount = spotDoc.get("spotAccount") as? String ?: ""

            val title = spotDoc.get("title") as? String ?: ""
            val address = spotDoc.get("address") as? String ?: ""
            val hostedAccount = spotDoc.get("hostedAccount") as? String ?: ""

            val initialAmount = spotDoc.get("initialAmount") as? Number ?: 0.0
            val remainingAmount = spotDoc.get("remainingAmount") as? Number ?: 0.0

            val encryptedSeed = spotDoc.get("encryptedSeed") as? String ?: ""
            val iv = spotDoc.get("iv") as? String ?: ""

            val isPublic = spotDoc.get("isPublic") as? Boolean ?: false

            // Read only as Int; any other stored type gives 0.
            val nrOfPayouts = spotDoc.get("nrOfPayouts") as? Int ?: 0
            val minPayout = spotDoc.get("minPayout") as? Number ?: 0.0

            val timeStarted = spotDoc.get("timeStarted") as? Number ?: 0.0

            val locationLat = spotDoc.get("locationLatitude") as? Number ?: 0.0
            val locationLng = spotDoc.get("locationLongitude") as? Number ?: 0.0
            // Read only as Long, so a value stored with a fraction gives 0L.
            val distancePayout = spotDoc.get("distancePayout") as? Long ?: 0L

            val active = spotDoc.get("active") as? Boolean ?: false
            val removed = spotDoc.get("removed") as? Boolean ?: false

            val daysBetweenPayout = spotDoc.get("daysBetweenPayout") as? Number ?: 0.0
            val timeEnds = spotDoc.get("timeEnds") as? Number ?: 0.0

            val refundAccount = spotDoc.get("refundAccount") as? String ?: ""

            val allowContributions = spotDoc.get("allowContributions") as? Boolean ?: false

            // Unlike most flags here, this defaults to true when absent.
            val isGlobal = spotDoc.get("isGlobal") as? Boolean ?: true

            val customMessage =
                spotDoc.get("customMessage") as? String ?: "Tell your friends!"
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
            // Defaults to true when absent.
            val moderateContent = spotDoc.get("moderateContent") as? Boolean ?: true


            val hasMarketplace = spotDoc.get("hasMarketplace") as? Boolean ?: false

            val hasWeNanoMarket = spotDoc.get("hasWeNanoMarket") as? Boolean ?: false


            val isMilestone = spotDoc.get("isMilestone") as? Boolean ?: false

            val spotIconImage = spotDoc.get("spotIconImage") as? String ?: ""

            val isCharity = spotDoc.get("isCharity") as? Boolean ?: false

            val charityID = spotDoc.get("charityID") as? String ?: ""

            val sponsorID = spotDoc.get("sponsorID") as? String ?: ""

            val isSponsored = spotDoc.get("isSponsored") as? Boolean ?: false

            // Arguments are positional and must follow the Spot constructor order exactly; the
            // null fills one slot.
            return Spot(spotAccount, title, address, initialAmount.toDouble(), remainingAmount.toDouble(), locationLat.toDouble(), locationLng.toDouble(), isPublic, minPayout.toDouble(), nrOfPayouts, encryptedSeed, iv, hostedAccount, distancePayout, daysBetweenPayout.toDouble(), active, removed, timeStarted.toDouble(), allowContributions, timeEnds.toDouble(), refundAccount,isGlobal, customMessage, chatLocalization, payoutRestriction, payoutContentRequirement, payoutContentType, null, verificationInstructions, chatRestriction, spotImage, totalPayedOut.toDouble() ,allowContent,moderateContent, hasMarketplace, hasWeNanoMarket, isMilestone,spotIconImage,isCharity, charityID, sponsorID, isSponsored)
        }

        fun getBusinessFromDB(businessDoc: DocumentSnapshot): Business {

            val ID = businessDoc.get("ID") as? String ?: ""
            val userID = businessDoc.get("userID") as? String ?: ""

            val title = businessDoc.get("title") as? String ?: ""
            val shortDescription = businessDoc.get("shortDescription") as? String ?: ""
            val description = businessDoc.get("description") as? String ?: ""

            val website = businessDoc.get("website") as? String ?: ""
            val email = businessDoc.get("email") as? String ?: ""

            val category = businessDoc.get("category") as? String ?: ""

            // Accepts Long or Double coordinates; both become Double below.
            val latitude = businessDoc.get("latitude") as? Number ?: 0.0
            val longitude = businessDoc.get("longitude") as? Number ?: 0.0

            val address = businessDoc.get("address") as? String ?: ""

            val city = businessDoc.get("city") as? String ?: ""
            val country = businessDoc.get("country") as? String ?: ""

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
         * getDouble converts any stored number, so integer timestamps and coordinates are read
         * too. A missing location becomes (0.0, 0.0).
         */
        fun getHeatData(heatDoc: DocumentSnapshot): Heat {

            val accountID = heatDoc.getString("accountID") ?: ""

            val lat = heatDoc.getDouble("latitude") ?: 0.0
            val lng = heatDoc.getDouble("longitude") ?: 0.0

            val timeUpdated = heatDoc.getDouble("timeUpdated") ?: 0.0

            val active = heatDoc.getBoolean("active") ?: false


            return Heat(accountID,timeUpdated,LatLng(lat,lng),active)
        }


    }


}
