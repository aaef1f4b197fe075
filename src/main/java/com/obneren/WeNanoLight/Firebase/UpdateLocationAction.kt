/*
 * Sends the user's person data to the database through helper's updatePersonLocationToDB.
 */
package com.obneren.WeNanoLight.Firebase

import com.obneren.WeNanoLight.Models.User

internal class UpdateLocationAction(val helper: FirebaseHelper, val user: User) : () -> Unit {

    override fun invoke() {
        this.helper.updatePersonLocationToDB(this.user.person)
    }
}
