/*
 * Turns each snapshot of a bans query into two parallel lists, device IDs and account IDs. These
 * lists are stored in shared Ref holders. The listener then hands them to completion together with
 * the registration held in the listener ref, so the caller can later remove the registration.
 */
package com.obneren.WeNanoLight.Firebase

import android.util.Log
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import kotlin.jvm.internal.Ref

class BansListener(val bannedDevices: Ref.ObjectRef<ArrayList<String>>, private val bannedAccounts: Ref.ObjectRef<ArrayList<String>>, val completion: (ArrayList<String>, ArrayList<String>, ListenerRegistration?) -> Unit, private val listener: Ref.ObjectRef<ListenerRegistration?>) :
    EventListener<QuerySnapshot> {

    override fun onEvent(bans: QuerySnapshot?, error: FirebaseFirestoreException?) {
        Log.d("BANSLIST", "Triggered")
        // Each event puts new lists in the shared refs, so entries from an earlier snapshot never
        // carry over into this one.
        bannedDevices.element = ArrayList()
        bannedAccounts.element = ArrayList()
        if (bans != null && !bans.isEmpty) {
            for (document in bans.documents) {
                // A missing or non-string field becomes an empty string, so both lists always grow
                // together and index i in each list refers to the same ban document.
                val bannedDevice = document["deviceID"] as? String ?: ""
                val bannedAccount = document["accountID"] as? String ?: ""
                bannedDevices.element.add(bannedDevice)
                bannedAccounts.element.add(bannedAccount)
                // Completion fires once, after the last document is added; with 3 bans, only the
                // third pass sees size 3.
                if (bannedDevices.element.size == bans.documents.size) {
                    completion(bannedDevices.element, bannedAccounts.element, listener.element)
                }
            }
        } else {
            // This chatroom has no bans
            completion(bannedDevices.element, bannedAccounts.element, listener.element)
        }
    }

}
