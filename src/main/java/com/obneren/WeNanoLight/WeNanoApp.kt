/*
 * Application subclass whose companion holds process-wide state: the app instance, chat and
 * location fields, and lazily built Firebase and preference objects. onCreate stores the instance
 * before applying Firestore settings and registering lifecycle tracking, so later companion reads
 * find it set.
 */
package com.obneren.WeNanoLight

import android.app.Application
import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import androidx.multidex.MultiDex
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.obneren.WeNanoLight.Helpers.Prefs

class WeNanoApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Reading db here creates the Firestore instance, and the settings must be set before any
        // other Firestore use.
        db.firestoreSettings = settings
        registerActivityLifecycleCallbacks(AppLifecycleTracker())
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs before onCreate so classes in secondary dex files can load.
        MultiDex.install(this)
    }

    private var auth: FirebaseAuth? = null
    private var firebaseAuth: FirebaseAuth? = null

    companion object {
        lateinit var locationTimer: Runnable
        /**
         * Reading this before onCreate runs throws UninitializedPropertyAccessException, and
         * getInstance, packageName and sPrefs all read it.
         */
        @get:JvmName("instanceField") lateinit var instance: WeNanoApp
        var currentSpotChat: String? = null
        var currentModChat: String? = null
        var currentPrivateChat: String? = null
        var updatingLocationProfile: Boolean = false
        var currentLocationObject: Location? = null

        @Synchronized
        fun getInstance(): WeNanoApp {
            return instance
        }

        val packageName: String get() = getInstance().packageName

        val sPrefs: Prefs by lazy {
            Prefs(getInstance())
        }

        val firebaseAuth: FirebaseAuth by lazy {
            FirebaseAuth.getInstance()
        }

        val settings = FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .setCacheSizeBytes(FirebaseFirestoreSettings.CACHE_SIZE_UNLIMITED)
                .build()

        val db: FirebaseFirestore by lazy {
            FirebaseFirestore.getInstance()
        }

        /**
         * Binds to the looper of whichever thread first touches the companion; a thread without a
         * looper makes the !! throw.
         */
        val handler = Handler(Looper.myLooper()!!)
    }

}
