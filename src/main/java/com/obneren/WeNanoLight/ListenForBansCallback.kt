/*
 * Rechecks chat availability on the listener's activity when the status check reports true; false
 * is ignored.
 */
package com.obneren.WeNanoLight

class ListenForBansCallback(private val listener: ListenForBansListener) : (Boolean) -> Unit{
    override operator fun invoke(fetchedBannedAccounts: Boolean){
        if(fetchedBannedAccounts) {
            listener.activity.checkChatAvailability()
        }
    }
}
