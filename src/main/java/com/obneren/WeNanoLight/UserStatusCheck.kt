/*
 * Callback that takes a banned flag and decides for one user what completion receives: only a user
 * who is not banned, not the host and not a moderator gets true.
 */
package com.obneren.WeNanoLight

import com.obneren.WeNanoLight.Models.User

class UserStatusCheck(
    private val activity: SpothubModroomActivity,
    private val completion: (Boolean) -> Unit,
    private val user: User
) : (Boolean) -> Unit {
    override fun invoke(isBanned: Boolean) {
        // The ban check comes first, so a banned host still takes the banned path and sets
        // activity.isBanned.
        when {
            isBanned -> {
                activity.hideTextInput(true)
                activity.isBanned = true
                completion(false)
            }
            user.accountID == activity.spotAnnotation.spot.hostAccount -> {
                activity.hideTextInput(false)
                completion(false)
            }
            else -> activity.fb.isModerator(activity.spotAnnotation.spot, user.person) { isModerator ->
                if (isModerator) {
                    activity.hideTextInput(false)
                    completion(false)
                } else completion(true)
            }
        }
    }
}
