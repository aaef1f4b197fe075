// Stand-in for Firebase Cloud Messaging (firebase-messaging): topic subscriptions go to Google's servers, which
// no run here can reach; this one keeps the device's topics in memory.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

class FirebaseMessaging private constructor() {
    /** The topics this device is subscribed to. */
    val topics: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun subscribeToTopic(topic: String): Task<Void> {
        topics.add(topic)
        return Tasks.forResult(null)
    }

    fun unsubscribeFromTopic(topic: String): Task<Void> {
        topics.remove(topic)
        return Tasks.forResult(null)
    }

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
