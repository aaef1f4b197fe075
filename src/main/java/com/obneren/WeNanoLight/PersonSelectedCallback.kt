/*
 * Opens the handler's activity popup for a found person; null is ignored.
 */
package com.obneren.WeNanoLight

import com.obneren.WeNanoLight.Models.Person

class PersonSelectedCallback(private val handler: SpotMessageHandler): (Person?) -> Unit {
    override fun invoke(person: Person?) {
        if (person != null){
            handler.activity.openSelectedUserPopup(person)
        }
    }
}
