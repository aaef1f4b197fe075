package com.obneren.WeNanoLight.Firebase

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.libraries.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.iid.FirebaseInstanceId
import com.obneren.WeNanoLight.Consts
import com.obneren.WeNanoLight.Helpers.CommonHelper
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.MarketItem
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.WeNanoApp
import java.util.UUID
import kotlin.jvm.internal.Ref

class FirebaseHelper {

    // Private constants for Firestore collections
    private val USERS_COLLECTION = "users"
    private val USERS_LIGHT_COLLECTION = "usersLight"
    private val ACTIVITY_COLLECTION = "activities"
    private val PEOPLE_COLLECTION = "people"

    // MARK: Companion
    companion object {

    }

    private lateinit var db: FirebaseFirestore

    // MARK: People Functions

    fun getNearbyPeople(userLocation: LatLng, completion: (ArrayList<Person>) -> Unit) {
        // Without a current user this returns early and completion is never called. The same holds
        // for every method below that starts this way.
        val userAccount = UserManager.user ?: return

        val nearbyPeople = arrayListOf<Person>()
        // Only people who chose to share their location are fetched.
        val peopleInFB = db.collection(PEOPLE_COLLECTION).whereEqualTo("sharedLocation", true)

        peopleInFB.get().addOnSuccessListener { documentSnapshot ->
            if (documentSnapshot == null) {
                completion(nearbyPeople)
                return@addOnSuccessListener
            }
            if (documentSnapshot.isEmpty) {
                completion(nearbyPeople)
                return@addOnSuccessListener
            }

            var index = 0
            for (document in documentSnapshot.documents) {
                index += 1
                // A missing or non-Double coordinate is treated as 0.0, so that person is measured
                // from the point 0.0, 0.0.
                val lat = document.get("latitude") as? Double ?: 0.0
                val lng = document.get("longitude") as? Double ?: 0.0
                val otherUserLocation = LatLng(lat, lng)
                val distance = CommonHelper.distanceBetween(userLocation, otherUserLocation)

                // Distance is filtered on the client, keeping only results strictly below 500.0 as
                // returned by CommonHelper.distanceBetween. A null distance is skipped.
                if (distance != null && distance < 500.0) {
                    val nearPerson = getPersonDoc(document)
                    // The current user's own entry is left out of the results.
                    if (nearPerson.account != userAccount.accountID) {
                        nearbyPeople.add(nearPerson)
                    }
                }

                // Completion fires once the last document has been checked
                if (index == documentSnapshot.documents.size) completion(nearbyPeople)

            }
        }

    }

    fun updateLocationToFb(

    ) {

        val user = UserManager.user ?: return

        // Posts go to the calling thread's looper, so this must be called from a thread that has
        // one, such as the main thread.
        val handler = Handler(Looper.myLooper())

        val updateLocationListener = UpdateLocationToFbListener(this, user)
        handler.post(UpdateLocationRunnable(user, updateLocationListener, handler))
    }

    fun addLocationToLocationProfile() {
        Log.d("LocationProfile", "0")
        val addLocationToLocationProfileListener = LocationProfileListener(this)
        // The runnable is stored on WeNanoApp and posted to the shared WeNanoApp.handler, not to a
        // local handler.
        WeNanoApp.locationTimer = LocationProfileRunnable(addLocationToLocationProfileListener)
        WeNanoApp.handler.post(WeNanoApp.locationTimer)
    }

    fun getAllContacts(completion: (ArrayList<Person>) -> Unit) {
        val userAccount = UserManager.user ?: return

        // GET ALL USER'S CONTACTS
        val peopleRef = db.collection(PEOPLE_COLLECTION)
        val contacts = peopleRef.document(userAccount.accountID).collection(
            "contacts")
        var contactsList = arrayListOf<Person>()
        // contactsList is handed to the listener, which fills it before calling completion.
        contacts.get().addOnSuccessListener (GetAllContactsListener(this, completion, contactsList, peopleRef))
    }

    // Save contact in database
    fun addContactToUser(contactAccount: String) {
        val userAccount = UserManager.user ?: return

        val otherPartyContact = db.collection(PEOPLE_COLLECTION).document(contactAccount).collection(
            "contacts").document(userAccount.accountID)

        val contacts = db.collection(PEOPLE_COLLECTION).document(userAccount.accountID).collection(
            "contacts")
        // set replaces any existing document, so re-adding a contact resets mutual to false and
        // recentTransaction to 0.0.
        contacts.document(contactAccount)
            .set(mapOf(
                "account" to contactAccount,
                "mutual" to false,
                "recentTransaction" to 0.0
            ))

        // This starts without waiting for the contact write above to finish.
        notifyAboutContact(contactAccount)

        // The other party's document for this user is read to see whether they already hold this
        // user as a contact.
        otherPartyContact.get().addOnSuccessListener (AddContactToUserListener(otherPartyContact, contacts, contactAccount))
    }

    fun notifyAboutContact(contactAccount: String) {
        val userAccount = UserManager.user ?: return
        // Authorize send if an activity for notifying they added each other doesn't exist already
        db.collection(ACTIVITY_COLLECTION)
            .whereEqualTo("type", "contact").whereEqualTo("sender", userAccount.accountID)
            .whereEqualTo("receiver", contactAccount).get().addOnSuccessListener { documents ->
                if (documents != null && !documents.isEmpty) {
                    Log.d("CONTACT", "An activity about adding as contact already exists")
                } else {

                    // The timestamp is seconds since the epoch as a Double, so 1500 ms becomes
                    // 1.5.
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
                    addActivityToDB(activity)
                }
            }
    }

    //Save contact without verifying if both parties are contacts
    fun addContactForMarketSell(marketItem: MarketItem, completion: (Boolean) -> Unit) {
        val userAccount = UserManager.user ?: return

        // Add seller as buyer's contact
        val sellerContact = db.collection(PEOPLE_COLLECTION).document(marketItem.seller).collection(
            "contacts").document(userAccount.accountID)

        val buyerContact = db.collection(PEOPLE_COLLECTION).document(userAccount.accountID).collection(
            "contacts")
        // Here mutual is written as true directly, with no check of the seller's side.
        buyerContact.document(marketItem.seller)
            .set(mapOf(
                "account" to marketItem.seller,
                "mutual" to true,
                "recentTransaction" to 0.0
            ))
            .addOnSuccessListener (AddContactForMarketSellListener(sellerContact, userAccount, completion))
            .addOnFailureListener (AddContactForMarketSellFailureListener(completion))
    }

    fun removeContactToUser(contactAccount: String) {
        val userAccount = UserManager.user ?: return

        val theirContact = db.collection(PEOPLE_COLLECTION).document(contactAccount).collection("contacts").document(userAccount.accountID)

        val myContact = db.collection(PEOPLE_COLLECTION).document(userAccount.accountID).collection("contacts").document(contactAccount)

        theirContact.get().addOnSuccessListener(RemoveContactToUserListener(theirContact, myContact))
    }

    fun checkIfIsContact(contactAccount: String, completion: (Boolean) -> Unit) {
        val userAccount = UserManager.user ?: return

        val myContact = db.collection(PEOPLE_COLLECTION).document(userAccount.accountID).collection("contacts").document(contactAccount)

        myContact.get().addOnSuccessListener(CheckIfIsContactListener(completion))
    }

    fun listenForMutualContact(contactAccount: String, completion: (Boolean, ListenerRegistration?) -> Unit) {
        val userAccount = UserManager.user ?: return

        // Shared holder so the snapshot listener sees the registration assigned below
        val listener = Ref.ObjectRef<ListenerRegistration?>()
        listener.element = null

        val myContact = db.collection(PEOPLE_COLLECTION).document(userAccount.accountID).collection("contacts").document(contactAccount)
        listener.element = myContact.addSnapshotListener(ListenForMutualContactListener(completion, listener))
    }

    fun contactIsMutual(contactAccount: String, completion: (Boolean) -> Unit) {
        val userAccount = UserManager.user ?: return




        // The current user's own contact entry is checked first, and the listener carries on from
        // that result.
        checkIfIsContact(contactAccount, ContactIsMutualListener(this, contactAccount, userAccount, completion))
    }

    // MARK: User Functions

    fun getUserFromDB(accountID: String, completion: (Person, User) -> Unit) {
        getPersonFromDB(accountID, GetUserFromDBListener(this, accountID, completion))
    }

    fun getUserDoc(fcmToken: String, person: Person, userDoc: DocumentSnapshot): User {
        // With no signed-in Firebase user the uid is left empty rather than failing.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
        val account = userDoc["account"] as? String ?: ""
        val deviceID = userDoc["deviceID"] as? String ?: ""
        val nickName = userDoc["nickName"] as? String ?: ""
        // Numeric fields are read as Number because Firestore may hand back either a Long or a
        // Double. Each one is then converted to the type User expects, so a stored 5 or 5.0 both
        // become index 5.
        val mainAccountIndex = userDoc["mainAccountIndex"] as? Number ?: 0
        val representative = userDoc["representative"] as? String ?: Consts.defaultRepresentative
        val minimumReceive = userDoc["minimumReceive"] as? Number ?: 0.0001
        val usePocketAccount = userDoc["usePocketAccount"] as? Boolean ?: false
        val pocketAccountIndex = userDoc["noAuthAccountIndex"] as? Number ?: 0
        val quickTipBaseValue = userDoc["quickTipBaseValue"] as? Number ?: 0.01
        val authForQuickTip = userDoc["authForQuickTip"] as? Boolean ?: true
        val authOnLaunch = userDoc["authOnLaunch"] as? Boolean ?: false
        val isVerified = userDoc["isVerified"] as? Boolean ?: false
        val suspended = userDoc["isSuspended"] as? Boolean ?: false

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

    fun addUserToDB(user: User, completion: (Boolean) -> Unit) {
        // Add User
        val userRef = db.collection(USERS_COLLECTION)
        // set replaces the whole document, so tempSeed is cleared to "" every time this runs.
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

        // User documents are keyed by accountID, the same key updateUserToDB and clearFCMTokenInFB
        // write to.
        userRef.document(user.accountID).set(newUser)
            .addOnSuccessListener (AddUserToDBListener(completion))
            .addOnFailureListener (AddUserToDBFailureListener(completion))
    }

    fun updateUserToDB(user: User) {
        val userRef = db.collection(USERS_COLLECTION)
        // account and tempSeed are left out, so update keeps their stored values. Firestore's
        // update fails if the document does not exist yet.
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

        userRef.document(user.accountID).update(newUser)
    }

    fun getFCMToken(completion: (String) -> Unit) {
        val deviceInstanceID = FirebaseInstanceId.getInstance()
        deviceInstanceID.instanceId.addOnSuccessListener (FCMTokenListener(completion))
    }

    fun clearFCMTokenInFB() {
        val user = UserManager.user ?: return
        // Only the token field is blanked, and the rest of the user document is kept.
        db.collection(USERS_COLLECTION).document(user.accountID ?: return).update(mapOf("FCMToken" to ""))
    }


    fun addLightUserTofb(androidID: String, account: String) {
        // Light users are keyed by account, so one document exists per account.
        val userDoc = db.collection(USERS_LIGHT_COLLECTION).document(account)

        userDoc.get().addOnSuccessListener(AddLightUserListener(userDoc, account, androidID))
    }
}
