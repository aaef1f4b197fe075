package com.obneren.WeNanoLight

import android.provider.Settings
import androidx.core.content.FileProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import device.AndroidKeyStore
import com.squareup.picasso.Picasso
import nano.node.NanoNode
import org.robolectric.RuntimeEnvironment

/** Starts the stand-ins from stubs/ that a run or a test needs, and clears their data between tests. */
object StandIns {
    /** The seed whose account holds the whole supply on the node stand-in. */
    const val GENESIS_SEED = "0000000000000000000000000000000000000000000000000000000000000001"
    private const val SUPPLY_RAW = "133248297920938463463374607431768211455"

    fun start() {
        AndroidKeyStore.install()
        // The device's part: an ANDROID_ID, and Picasso's context, which its manifest provider gives on a device.
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device0123456789")
        runCatching { Picasso.setSingletonInstance(Picasso.Builder(app).build()) }
        // The app's process-wide state, as a fresh install has it: no location fix, location updates not asked for yet,
        // the quick-tip prompt counter at its first value, no device attestation stored, and the map showing payable spots.
        WeNanoApp.currentLocationObject = null
        WeNanoApp.updatingLocationProfile = false
        WeNanoApp.sPrefs.authCounter = 10
        WeNanoApp.sPrefs.safetyNetToken = ""
        WeNanoApp.sPrefs.setPayableSpots(true)
        // FileProvider keeps the folders it first read for the process; each test's device has folders of its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        FirebaseFirestore.reset()
        FirebaseAuth.reset()
        val port = NanoNode.start(0, GENESIS_SEED, SUPPLY_RAW)
        System.setProperty("nano.node.url", "http://127.0.0.1:$port")
        servers.Servers.start()   // backend, phone verification, ChangeNOW, MoonPay on https://<their hosts> (stubs/hosts)
    }

    /**
     * After a test: drops the store's listeners and waits until the test's background work (HTTP calls, sends,
     * server handlers, image loads) has been quiet for a while, so none of it posts to the main looper while
     * Robolectric sets up the next test (it runs that looper before the new application exists).
     */
    fun stop() {
        FirebaseFirestore.reset()
        val end = System.currentTimeMillis() + 10000
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() - quietSince < 250 && System.currentTimeMillis() < end) {
            if (busy()) quietSince = System.currentTimeMillis()
            Thread.sleep(10)
        }
    }

    private val work = listOf("com.obneren.", "com.android.volley.", "com.squareup.picasso.", "servers.", "nano.node.", "com.google.firebase.", "com.google.android.gms.")

    private fun busy() = Thread.getAllStackTraces().any { (thread, stack) ->
        thread != Thread.currentThread() && (thread.state == Thread.State.RUNNABLE || thread.state == Thread.State.BLOCKED) &&
            stack.any { frame -> work.any { frame.className.startsWith(it) } }
    }
}
