package com.obneren.WeNanoLight.Firebase

import com.obneren.WeNanoLight.WeNanoApp

/**
 * Posted on WeNanoApp.handler: adds a location while the app is updating the location profile,
 * then reposts itself every 10 s until the handler's callbacks are removed.
 */
internal class LocationProfileRunnable(val addLocation: LocationProfileListener) : Runnable {
    override fun run() {
        if (WeNanoApp.updatingLocationProfile) {
            this.addLocation.invoke()
        }
        WeNanoApp.handler.postDelayed(this, 10000L)
    }
}
