/*
 * Opens the selected-user popup for a loaded receiver Person, skipping null and the viewing user's
 * own account.
 */
package com.obneren.WeNanoLight

import com.obneren.WeNanoLight.Models.Person

class ReceiverPersonHandler(private val listener:SpotMessageClickListener): (Person?) -> Unit {

    override fun invoke(person: Person?) {
        if (person != null && person.account != listener.user.accountID) {
            listener.activity.openSelectedUserPopup(person)
        }
    }

}
