// Stand-in for Firebase Instance ID (firebase-iid): the real one gets its token from Google's servers, which no
// run here can reach, so the instance id task would never succeed. This one keeps one id and token per process.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstanceId private constructor() {
    val id: String = UUID.randomUUID().toString().replace("-", "").take(22)
    private val token = "$id:" + UUID.randomUUID().toString().replace("-", "")

    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(InstanceIdResult(id, token))

    companion object {
        private val shared by lazy { FirebaseInstanceId() }

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = shared
    }
}

class InstanceIdResult(val id: String, val token: String)
