/*
 * Marks a user as subscribed and unmuted for a spot account by writing the user's subscription
 * document and the spot's subscriber document, then reports true to completion. If the user's
 * document exists, it is updated and the spot document is read next. An existing spot document
 * gets a fresh fcmToken and the flags. A missing one is created with deviceID, accountID, fcmToken
 * and the flags. If the user's document is missing or the snapshot is null, both documents are
 * created outright. Writes are not awaited, so completion can run before they are stored.
 */
package com.obneren.WeNanoLight.Firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.WeNanoApp

internal class SubscribeSpothubSuccessListener(
        val userSubRef: DocumentReference,
        val spotSubRef: DocumentReference,
        val user: User,
        val completion: (Boolean) -> Unit,
        val spotAccount: String
) : OnSuccessListener<DocumentSnapshot> {

    override fun onSuccess(snapshot: DocumentSnapshot?) {
        // These fixed values are written on every path below. subscribes is also the value
        // completion receives.
        val muted = false
        val subscribes = true
        if (snapshot != null && snapshot.exists()) {
            this.userSubRef.update(mapOf("subscribes" to subscribes, "muted" to muted))
            // Completion on this path depends on this read succeeding, because no failure listener
            // is attached here.
            this.spotSubRef.get().addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
                override fun onSuccess(snapshot: DocumentSnapshot?) {
                    if (snapshot != null && snapshot.exists()) {
                        this@SubscribeSpothubSuccessListener.spotSubRef.update(mapOf(
                                "fcmToken" to this@SubscribeSpothubSuccessListener.user.FCMToken,
                                "subscribes" to subscribes,
                                "muted" to muted))
                    } else {
                        // set replaces the whole document, so only these five fields remain in it.
                        this@SubscribeSpothubSuccessListener.spotSubRef.set(mapOf(
                                "deviceID" to WeNanoApp.sPrefs.deviceID,
                                "accountID" to this@SubscribeSpothubSuccessListener.user.accountID,
                                "fcmToken" to this@SubscribeSpothubSuccessListener.user.FCMToken,
                                "muted" to muted,
                                "subscribes" to subscribes))
                    }

                    this@SubscribeSpothubSuccessListener.completion.invoke(subscribes)
                }
            })
        } else {
            // spotAccount is written only when the user's document is created. The update path
            // above leaves it as it was.
            this.userSubRef.set(mapOf(
                    "spotAccount" to this.spotAccount,
                    "subscribes" to subscribes,
                    "muted" to muted))
            this.spotSubRef.set(mapOf(
                    "deviceID" to WeNanoApp.sPrefs.deviceID,
                    "accountID" to this.user.accountID,
                    "fcmToken" to this.user.FCMToken,
                    "muted" to muted,
                    "subscribes" to subscribes))
            this.completion.invoke(subscribes)
        }
    }
}
