package com.obneren.WeNanoLight.Firebase

import android.util.Log
import com.google.android.libraries.maps.model.LatLng
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.Shop
import com.obneren.WeNanoLight.Models.SpotPayOut
import com.obneren.WeNanoLight.Models.UserManager

// Turns Firestore documents into shops, payouts and people, and reads or writes
// the shop and people collections.
class FirebaseHelper {

    /**
     * Every method reads db, so it must be assigned before the first call; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var db: FirebaseFirestore

    fun payoutFromDoc(payoutDoc: DocumentSnapshot) : SpotPayOut {

        val spotAccount = payoutDoc["spotAccount"] as? String ?: ""
        val hostAccount = payoutDoc["hostAccount"] as? String ?: ""
        val account = payoutDoc["account"] as? String ?: ""
        val type = payoutDoc["type"] as? String ?: "payout"
        val isPublic = payoutDoc["isPublic"] as? Boolean ?: true
        val payout = payoutDoc["payout"] as? String ?: "0.0"
        val payoutHash = payoutDoc["payoutHash"] as? String ?: ""
        // Firestore returns whole numbers as Long, so a value stored as a double fails this cast
        // and becomes 0L.
        val payoutTime = payoutDoc["payoutTime"] as? Long ?: 0L
        val deviceID = payoutDoc["deviceID"] as? String ?: ""
        val distanceWhenPayed = payoutDoc["distanceWhenPayed"] as? Long ?: 0L
        val spotRange = payoutDoc["spotRange"] as? Long ?: 0L
        val latitude = payoutDoc["latitude"] as? String ?: "0.0"
        val longitude = payoutDoc["longitude"] as? String ?: "0.0"
        val location = LatLng(latitude.toDouble(), longitude.toDouble())

        return SpotPayOut(spotAccount, hostAccount, account, type, payout.toDouble(), payoutHash, payoutTime, location, distanceWhenPayed, spotRange, deviceID, isPublic)

    }

    fun getAllActiveShops(completion: (ArrayList<Shop>) -> Unit) {
        val allShops: ArrayList<Shop> = arrayListOf()

        // 1. Get all Shops
        val allShopsQuery = db.collection("shops")
            .whereEqualTo("isActive", true)
            .whereEqualTo("isApproved", true)
        // Only success is handled, so the caller gets no callback if the query fails.
        allShopsQuery.get()
            .addOnSuccessListener {shopDocs ->
                if (shopDocs != null) {
                    // The loop below calls completion only on its last document, so an empty
                    // result needs its own call.
                    if (shopDocs.isEmpty) {
                        completion(allShops)
                    } else {
                        var index = 0
                        val shopCount = shopDocs.size()
                        for (shopDoc in shopDocs.documents) {
                            index += 1
                            val shop = this.shopFromDoc(shopDoc)
                            allShops.add(shop)
                            // Fires once, after the last document is added; with 3 shops it runs
                            // when index reaches 3.
                            if (index == shopCount) { completion(allShops) }
                        }
                    }
                } else { completion(allShops) }
            }
    }

    fun shopFromDoc(shopDoc: DocumentSnapshot): Shop {
        val shopID = shopDoc["shopID"] as? String ?: ""
        val userID = shopDoc["userID"] as? String ?: ""
        val title = shopDoc["title"] as? String ?: ""
        val description = shopDoc["description"] as? String ?: ""
        val email = shopDoc["email"] as? String ?: ""
        val category = shopDoc["category"] as? String ?: ""
        // Shop coordinates must be stored as doubles; a whole number comes back as Long, fails
        // this cast and becomes 0.0.
        val latitude = shopDoc["latitude"] as? Double ?: 0.0
        val longitude = shopDoc["longitude"] as? Double ?: 0.0
        val address = shopDoc["address"] as? String ?: ""
        val city = shopDoc["city"] as? String ?: ""
        val country = shopDoc["country"] as? String ?: ""
        val isOpen = shopDoc["isOpen"] as? Boolean ?: false
        val isActive = shopDoc["isActive"] as? Boolean ?: false
        val isApproved = shopDoc["isApproved"] as? Boolean ?: false
        val account = shopDoc["account"] as? String ?: ""
        val shop = Shop(shopID, userID, title, description, email, category, LatLng(latitude, longitude), address, city, country, isOpen, isActive, isApproved, account)

        return shop
    }

    fun getPersonFromDB(accountID: String, completion: (Person?) -> Unit) {

        db.collection("people")
            .document(accountID)
            .get()
            .addOnSuccessListener { personDoc ->
                if (personDoc != null && personDoc.exists()) {
                    val person = getPersonDoc(personDoc)
                    completion(person)
                } else {
                    completion(null)
                }
            }
    }

    fun getPersonDoc(personDoc: DocumentSnapshot) : Person {
        val nickname = personDoc["nickname"] as? String ?: ""
        val account = personDoc["account"] as? String ?: ""
        val status = personDoc["status"] as? String ?: ""
        val sharedProfile = personDoc["sharedProfile"] as? Boolean ?: true
        val sharedLocation = personDoc["sharedLocation"] as? Boolean ?: false
        // Number accepts both Long and Double, so whole-number coordinates are kept here, unlike
        // in shopFromDoc.
        val latitude = personDoc["latitude"] as? Number ?: 0.0
        val longitude = personDoc["longitude"] as? Number ?: 0.0
        val headBlock = personDoc["headBlock"] as? String ?: ""
        val country = personDoc["country"] as? String ?: ""
        val verified = personDoc["verified"] as? Boolean ?: false
        val spender = personDoc["spender"] as? Boolean ?: false
        val timeRegistered = personDoc["timeRegistered"] as? Number ?: 0.0
        val useAvatar = personDoc["useAvatar"] as? Boolean ?: false
        val avatarID = personDoc["avatar"] as? String ?: ""
        val imageSmall = personDoc["imageSmall"] as? String ?: ""
        val imageBig = personDoc["imageBig"] as? String ?: ""
        val location = LatLng(latitude.toDouble(), longitude.toDouble())
        // The 0 is passed in every time and is never read from the document.
        val person = Person(account, nickname, status, sharedProfile, sharedLocation, location, 0, headBlock, country, verified, spender, timeRegistered.toDouble(), useAvatar, avatarID, imageSmall, imageBig)
        return person
    }

    fun addPersonToDB(person: Person, completion: (Boolean) -> Unit) {
        val newPerson = db.collection("people")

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

        // The account is the document ID, so set() replaces any existing person with the same
        // account.
        newPerson.document(person.account)
            .set(personToAdd)
            .addOnSuccessListener { completion(true) }
            .addOnFailureListener {
                completion(false)
            }
    }

    fun updatePersonToDB(person: Person) {
        val updatePerson = db.collection("people")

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

        // update() fails if no document exists for this account. Fields not listed here, such as
        // location and timeRegistered, keep their stored values.
        updatePerson.document(person.account)
            .update(personToUpdate)
    }

    fun updatePersonLocationToDB(person: Person) {
        val updatePerson = db.collection("people")

        Log.d("LOCATIONSHARING", "we are updating the location")


        val updateLocationForPerson = mapOf(
            "latitude" to (person.location?.latitude ?: 0.0),
            "longitude" to (person.location?.longitude ?: 0.0)
        )

        // A null location writes 0.0 for both coordinates.
        updatePerson.document(person.account)
            .update(updateLocationForPerson)
    }


    // MARK: - FUNCTIONS - REGISTER USERNAME

    fun usernameTaken(userName: String, completion: (Boolean) -> Unit) {
        val usersCollection = db.collection("people")

        val usernameTakenQuery = usersCollection.whereEqualTo("nicknameLowerCased", userName.lowercase())

        usernameTakenQuery.get()
            .addOnSuccessListener { users ->
                if (users != null) {
                    // Passes true when no one holds the lowercased name, meaning the name is free.
                    // Passes false when the name is taken or the query fails.
                    completion(users.isEmpty)
                } else {
                    completion(false)
                }
            }
            .addOnFailureListener {
                completion(false)
            }
    }

    // MARK: - FUNCTIONS - SEARCH USERS
    fun getAllPeople(limit: Long, completion: (ArrayList<Person>) -> Unit) {

        // Without a signed-in user nothing runs and completion is never called.
        if (UserManager.user != null)  {
            val myPeoplePubKey = UserManager.user!!.accountID

            val allPeople: ArrayList<Person> = arrayListOf()
            // 1. Get all people sharing their profile
            val allPeopleQuery = db.collection("people")
                .whereEqualTo("sharedProfile", true)
                .limit(100)

            allPeopleQuery.get()
                .addOnSuccessListener {peopleDocs ->
                    if (peopleDocs != null) {
                        if (peopleDocs.isEmpty) {
                            completion(allPeople)
                        } else {
                            var index = 0
                            val peopleCount = peopleDocs.size()
                            for (peopleDoc in peopleDocs.documents) {
                                index += 1
                                val person = this.getPersonDoc(peopleDoc)
                                // The caller's own profile is left out, but completion still runs
                                // if it is the last document. With 3 results where the own profile
                                // comes last, 2 people are returned.
                                if (person.account == myPeoplePubKey) {
                                    if (index == peopleCount) {
                                        completion(allPeople)
                                        break
                                    }
                                } else {
                                    allPeople.add(person)
                                    if (index == peopleCount) {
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

        // Without a signed-in user nothing runs and completion is never called.
        if (UserManager.user != null) {

            val myPeoplePubKey = UserManager.user!!.accountID

            val allPeople: ArrayList<Person> = arrayListOf()
            // 1. Get all people whose nickname starts with the search term
            val allPeopleQuery = db.collection("people")
                .whereGreaterThanOrEqualTo("nicknameLowerCased", searchTerm)
                .whereLessThan("nicknameLowerCased", searchTerm + "~")
                .whereEqualTo("sharedProfile", true)
                .limit(100)

            allPeopleQuery.get()
                .addOnSuccessListener { peopleDocs ->
                    if (peopleDocs != null) {
                        if (peopleDocs.isEmpty) {
                            completion(allPeople)
                        } else {
                            var index = 0
                            val peopleCount = peopleDocs.size()
                            for (peopleDoc in peopleDocs.documents) {
                                index += 1
                                val person = this.getPersonDoc(peopleDoc)
                                // As in getAllPeople, the caller is left out, and completion still
                                // runs when the caller is the last document.
                                if (person.account == myPeoplePubKey) {
                                    if (index == peopleCount) {
                                        completion(allPeople)
                                        break
                                    }
                                } else {
                                    allPeople.add(person)
                                    if (index == peopleCount) {
                                        completion(allPeople)
                                        break

                                    }
                                }
                            }
                        }
                    } else {
                        completion(allPeople)
                    }
                }
        }

    }

}
