/*
 * Reacts to a user status check by running the activity's chat availability check again when the
 * result is true.
 */
package com.obneren.WeNanoLight

class ChatAvailabilityCallback(val parent: SendResponseCallback) : (Boolean) -> Unit{
    override fun invoke(isAvail: Boolean) {
        if(isAvail){
            parent.parent.parent.activity.checkChatAvailability()
        }
    }
}
