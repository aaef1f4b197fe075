package com.obneren.WeNanoLight.Firebase

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.obneren.WeNanoLight.Models.Charity
import com.obneren.WeNanoLight.Models.Donor
import com.obneren.WeNanoLight.Models.MarketItem
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.UserManager
import java.util.UUID

// Firestore calls for market items, charities, donations and spot membership checks.
class FirebaseHelper {

    private val db = FirebaseFirestore.getInstance()

    fun updateMarketItem(marketItem: MarketItem, completion: (Boolean) -> Unit) {
        val doc = db.collection("marketItems").document(marketItem.marketItemID)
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
        // update only changes the listed keys, so spotID, seller and timeOfListing keep their
        // values. It fails, and completion gets false, if the document does not exist.
        doc.update(data)
            .addOnSuccessListener { completion(true) }
            .addOnFailureListener { completion(false) }
    }

    fun getMarketItems(spot: Spot, completion: (ArrayList<MarketItem>) -> Unit) {
        val items = ArrayList<MarketItem>()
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
                        items.add(item)
                    }
                }
                completion(items)
            }
    }

    /**
     * Completion gets null for a missing document and is not called if the read fails.
     */
    fun getMarketItem(marketItemID: String, completion: (MarketItem?) -> Unit) {
        db.collection("marketItems").document(marketItemID)
            .get()
            .addOnSuccessListener { document ->
                if (document?.exists() == true) {
                    completion(getMarketItemFromDoc(document))
                } else {
                    completion(null)
                }
            }
    }

    /**
     * Completion gets a count, not a yes or no. It is never called when there is no signed-in user
     * or the query fails.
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
                    completion(count)
                }
        }
    }

    /**
     * No 30-day window applies here, so this list can hold more items than canAddNewItems counts.
     */
    fun getUsersItems(spot: Spot, completion: (ArrayList<MarketItem>) -> Unit) {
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
                        items.add(item)
                    }
                    completion(items)
                }
        }
    }

    /**
     * Missing or mistyped fields fall back to an empty string, zero or false. Number accepts both
     * the Long and the Double values Firestore returns.
     */
    fun getMarketItemFromDoc(doc: DocumentSnapshot): MarketItem {
        val marketItemID = doc["marketItemID"] as? String ?: ""
        val spotID = doc["spotID"] as? String ?: ""
        val seller = doc["seller"] as? String ?: ""
        val title = doc["title"] as? String ?: ""
        val description = doc["description"] as? String ?: ""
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

        return MarketItem(
            marketItemID, spotID, seller, title, description,
            quantity.toInt(), price.toDouble(), priceLocalCurrency.toDouble(),
            timeOfListing.toDouble(), imagePath, active, sold,
            timeSold.toDouble(), buyer, onWeNanoMarket
        )
    }

    // MARK: Charity

    fun getCharity(charityID: String, completion: (Charity?) -> Unit) {
        // Completion gets null for a missing document and is not called if the read fails.
        db.collection("charity").document(charityID)
            .get()
            .addOnSuccessListener { document ->
                if (document?.exists() == true) {
                    completion(getCharityFromDoc(document))
                } else {
                    completion(null)
                }
            }
    }

    /**
     * There is no completion, so callers cannot tell whether this write succeeded.
     */
    fun updateCharity(charity: Charity) {
        db.collection("charity").document(charity.charityID)
            .update(mapOf(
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

    fun listenToCharity(charityID: String, completion: (ListenerRegistration?, Charity?) -> Unit) {
        var listener: ListenerRegistration? = null

        // The closure reads listener when each snapshot arrives, which is after this assignment.
        listener = db.collection("charity").document(charityID)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    completion(null, null)
                    return@addSnapshotListener
                }

                val doc = snapshot
                if (doc?.exists() == true) {
                    // The registration is handed out only with a charity. On an error or a missing
                    // document the callback gets null for both, so the caller cannot remove the
                    // listener through that call.
                    completion(listener, getCharityFromDoc(doc))
                } else {
                    completion(null, null)
                }
            }
    }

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
        // A charity without a currency is treated as priced in NANO.
        val currency = doc["currency"] as? String ?: "NANO"
        val nanoDonated = doc["NANODonated"] as? Number ?: 0.0
        val donors = doc["donors"] as? Number ?: 0
        val timeStarts = doc["timeStarts"] as? Number ?: 0.0
        val timeEnds = doc["timeEnds"] as? Number ?: 0.0
        val fullyFunded = doc["fullyFunded"] as? Boolean ?: false
        val isActive = doc["isActive"] as? Boolean ?: false

        return Charity(
            charityID, organization, orgDescription, orgWebSite, host, title,
            shortDescription, description, charityWebsite, goalAmount.toDouble(),
            currency, nanoDonated.toDouble(), donors.toInt(), timeStarts.toDouble(),
            timeEnds.toDouble(), fullyFunded, isActive
        )
    }

    /**
     * Writes a new donation record and updates the donor's running total. Completion reports true
     * once the donor document is read, without waiting for either write to finish.
     */
    fun addDonationToCharity(spot: Spot, charity: Charity, person: Person, amount: Double, completion: (Boolean) -> Unit) {
        // A fresh UUID per donation means repeat donations by one person add records instead of
        // overwriting one.
        val donationID = UUID.randomUUID().toString()
        db.collection("donations").document(donationID)
            .set(mapOf(
                "donationID" to donationID,
                "charityID" to charity.charityID,
                "spotAccount" to spot.spotAccount,
                "charityTitle" to charity.title,
                "donor" to person.account,
                "amonut" to amount,
                "timeOfDonation" to (System.currentTimeMillis() / 1000)
            ))

        val donorRef = db.collection("charity").document(charity.charityID)
            .collection("donors").document(person.account)
        donorRef.get()
            .addOnSuccessListener { document ->
                var donarAmount = 0.0

                if (document?.exists() == true) {
                    // The new total adds this amount to what is already stored. For example, 2.5
                    // already stored plus 1.0 writes 3.5.
                    donarAmount = (document["amountDonated"] as? Number)?.toDouble() ?: 0.0
                }

                // set replaces the whole donor document. The lat and lon values are null when
                // person.location_btc is null.
                donorRef.set(mapOf(
                        "donor" to person.account,
                        "amountDonated" to (amount + donarAmount),
                        "nickname" to person.nickname,
                        "lat" to person.location_btc?.first,
                        "lon" to person.location_btc?.second,
                        "locality" to person.locality
                    ))
                completion(true)
            }
    }

    /**
     * Each donor document holds a running total. So the count is distinct donors, not donations,
     * and the sum is the total of those totals.
     */
    fun getCharityAmount(charityID: String, completion: (Double, Int) -> Unit) {
        val donorsRef = db.collection("charity").document(charityID).collection("donors")

        var totalAmount = 0.0
        donorsRef.get()
            .addOnSuccessListener { querySnapshot ->
                val count = querySnapshot?.documents?.size ?: 0
                querySnapshot?.documents?.forEach { document ->
                    val donationAmount = (document["amountDonated"] as? Number)?.toDouble() ?: 0.0
                    totalAmount += donationAmount
                }
                completion(totalAmount, count)
            }
    }

    fun getDonors(charityID: String, completion: (ArrayList<Donor>) -> Unit) {
        val donors = ArrayList<Donor>()
        // Firestore leaves out donor documents that lack amountDonated when ordering by it.
        val donorRef = db.collection("charity").document(charityID)
            .collection("donors")
            .orderBy("amountDonated", Query.Direction.DESCENDING)

        donorRef.get()
            .addOnSuccessListener { querySnapshot ->
                querySnapshot?.documents?.forEach { document ->
                    val donorAccount = document["donor"] as? String ?: ""
                    val amountDonated = document["amountDonated"] as? Number ?: 0.0
                    val nickname = document["nickname"] as? String ?: ""
                    // Only a stored Double is kept. A missing value or any other type gives null
                    // in the pair.
                    val lat = document["lat"] as? Double
                    val lon = document["lon"] as? Double
                    val locality = document["locality"] as? String ?: ""

                    donors.add(Donor(donorAccount, amountDonated.toDouble(), nickname,
                        Pair(lat, lon), locality))
                }
                completion(donors)
            }
    }

    // MARK: Check Is Member Function

    fun checkIsMember(spot: Spot, person: Person, completion: (Boolean) -> Unit) {
        // Membership means a document keyed by the person's account exists under the spot's
        // members.
        db.collection("spots").document(spot.spotAccount)
            .collection("members").document(person.account)
            .get()
            .addOnSuccessListener { document ->
                completion(document?.exists() == true)
            }
    }

}
