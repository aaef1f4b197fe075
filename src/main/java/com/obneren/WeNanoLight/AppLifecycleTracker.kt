package com.obneren.WeNanoLight

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Models.ListenerManager
import com.obneren.WeNanoLight.Models.UserManager

/**
 * Counts activities that are started but not yet stopped, so setup runs once when the app comes to
 * the foreground and teardown runs once when the last activity stops.
 */
class AppLifecycleTracker: Application.ActivityLifecycleCallbacks {

    private val fb = FirebaseHelper()
    private var numStarted = 0
    private var locationHelper: LocationHelper? = null

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStarted(activity: Activity?) {

        Log.d("LOCAT", "On Act Started $numStarted")
        if(!(WeNanoApp.updatingLocationProfile) && UserManager.user != null) {
            if(activity != null) {
                Log.d("LOCAT", "Activity is not null")
                // The helper of an earlier start stops first, so one activity at a time holds updates.
                locationHelper?.stopLocationUpdates()
                locationHelper = LocationHelper(activity).also { it.getLocationUpdates(activity) }
            } else {
                Log.d("LOCAT", "Activity is null")
            }
        }

        // The counter is raised only at the end of this method, so the first activity to start
        // sees 0 here.
        if (numStarted == 0) {
            fb.addLocationToLocationProfile()
            ListenerManager.listener.startPendingListener()
        }
        if(UserManager.user != null) {
            if (UserManager.user!!.person.sharedLocation!!) fb.updateLocationToFb()
        }
        numStarted += 1
    }
    override fun onActivityStopped(activity: Activity?) {
        numStarted -= 1
        // Zero means no activity is started: drop both listeners, the location updates and all
        // queued handler work, and clear the flag so the next start can request location again.
        if (numStarted == 0) {
            locationHelper?.stopLocationUpdates()
            ListenerManager.listener.pendingListener?.remove()
            ListenerManager.listener.activityListener?.remove()
            WeNanoApp.handler.removeCallbacksAndMessages(null)
            WeNanoApp.updatingLocationProfile = false
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
