/*
 * Click callback for a person that logs the nickname, then fetches that person's payout
 * verification request for the activity's spot and decides in the callback.
 */
package com.obneren.WeNanoLight

import android.util.Log
import com.obneren.WeNanoLight.Models.Person

internal class PersonClickHandler(private val activity: SpothubModroomActivity) : (Person) -> Unit {
    override fun invoke(it: Person) {
        Log.d("Person", it.nickName)

        activity.fb.getPayoutVerificationRequest(it, activity.spotAnnotation.spot) { request ->
            // Only requests without content open the user popup
            if (request != null && !request.includesContent) {
                activity.openSelectedUserPopup(it)
            }
        }
    }
}
