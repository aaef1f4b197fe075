/*
 * Rechecks chat availability when a member's status check reports true; false is ignored.
 */
package com.obneren.WeNanoLight

class ListenForMembersStatusCallback(private val listener: ListenForMembersListener) : (Boolean) -> Unit{
    override operator fun invoke(canPayout: Boolean){
        if(canPayout) {
            listener.activity.checkChatAvailability()
        }
    }
}
