/*
 * Rechecks chat availability once the status check triggered by a spot update reports true; false
 * is ignored.
 */
package com.obneren.WeNanoLight

class ListenToSpotStatusCallback(private val listener: ListenToSpotListener) : (Boolean) -> Unit{
    override operator fun invoke(fetchedCurrentStatus: Boolean){
        if(fetchedCurrentStatus) {
            listener.activity.checkChatAvailability()
        }
    }
}
