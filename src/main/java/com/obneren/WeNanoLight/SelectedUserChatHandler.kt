/*
 * Callback for the private-chat lookup that opens PrivateChatActivity with the listener's person
 * and the chat as Parcelable extras.
 */
package com.obneren.WeNanoLight

import android.content.Intent
import android.os.Parcelable
import com.obneren.WeNanoLight.Models.PrivateChat

class SelectedUserChatHandler(private val listener: SelectedUserChatClickListener): Function1<PrivateChat?, Unit> {
    override fun invoke(p1: PrivateChat?) {
        val intent = Intent(listener.activity, PrivateChatActivity::class.java)
        intent.putExtra("person",listener.person as Parcelable)
        // p1 may be null, and the nullable cast lets the activity start with a null chat.
        intent.putExtra("privateChat",p1 as Parcelable?)
        listener.activity.startActivity(intent)
    }

}
