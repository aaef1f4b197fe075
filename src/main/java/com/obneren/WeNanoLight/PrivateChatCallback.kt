/*
 * Opens the private chat screen for the listener's person once the chat lookup returns, passing
 * the person and the chat, which may be null, as intent extras.
 */
package com.obneren.WeNanoLight

import android.content.Intent
import com.obneren.WeNanoLight.Models.PrivateChat

class PrivateChatCallback(private val listener: SpotSelectedUserChatClickListener):
    Function1<PrivateChat?, Unit> {
    override fun invoke(privateChat: PrivateChat?) {
        val intent = Intent(listener.activity, PrivateChatActivity::class.java)
        intent.putExtra("person", listener.person)
        intent.putExtra("privateChat", privateChat)
        listener.activity.startActivity(intent)
    }
}
