/*
 * Opens a private chat with a person picked in the moderator room. It closes the popup first,
 * fetches the chat, then starts PrivateChatActivity with the person and the chat as extras.
 */
package com.obneren.WeNanoLight

import android.content.Intent
import android.view.View
import android.widget.PopupWindow
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.PrivateChat

class ModroomSelectedUserChatClickListener(private val activity: SpothubModroomActivity, private val popupWindow: PopupWindow, private val person: Person) : View.OnClickListener {
    override fun onClick(p0: View?) {
        popupWindow.dismiss()
        // privateChat may arrive as null and is passed on into the intent as it is.
        activity.fb.getPrivateChat(person) { privateChat: PrivateChat? ->
            val intent = Intent(activity, PrivateChatActivity::class.java)
            intent.putExtra("person", person)
            intent.putExtra("privateChat", privateChat)
            activity.startActivity(intent)
        }
    }
}
