/*
 * Runs every 10 seconds on handler and sends the location only while sharedLocation is on. It
 * reposts itself either way, so it stops only when removed from handler.
 */
package com.obneren.WeNanoLight.Firebase

import android.os.Handler
import com.obneren.WeNanoLight.Models.User

internal class UpdateLocationRunnable(
        val user: User,
        val updateLocation: UpdateLocationAction,
        val handler: Handler
) : Runnable {

    override fun run() {
        if (this.user.person.sharedLocation) {
            this.updateLocation.invoke()
        }

        this.handler.postDelayed(this, 10000L)
    }
}
