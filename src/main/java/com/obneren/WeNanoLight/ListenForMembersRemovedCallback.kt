/*
 * Rechecks chat availability on the listener's activity after a removed member's status check
 * reports true.
 */
package com.obneren.WeNanoLight

class ListenForMembersRemovedCallback(private val listener: ListenForMembersListener) : (Boolean) -> Unit{
    override operator fun invoke(didInTheMeantime: Boolean){
        if(didInTheMeantime){
            listener.activity.checkChatAvailability()
        }
    }
}
