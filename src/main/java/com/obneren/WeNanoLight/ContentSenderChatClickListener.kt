/*
 * On click, closes the popup and resolves the reported message's sender to a Person. It then
 * fetches that person's private chat and starts PrivateChatActivity with both as intent extras.
 * Nothing happens if the sender lookup returns null.
 */
package com.obneren.WeNanoLight

import android.content.Intent
import android.view.View
import android.widget.PopupWindow
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.PrivateChat
import com.obneren.WeNanoLight.Models.SpotReport

class ContentSenderChatClickListener(private val activity: SpothubModroomActivity, private val popupWindow: PopupWindow, private val spotReport: SpotReport) : View.OnClickListener {
    override fun onClick(p0: View?) {
        popupWindow.dismiss()
        activity.fb.getPersonFromDB(spotReport.spotMessage.sender) { person:Person? ->
            if (person != null) {
                // The chat result is not checked, so a null privateChat is still passed as the
                // "privateChat" extra.
                activity.fb.getPrivateChat(person){privateChat:PrivateChat? ->
                    val intent = Intent(activity, PrivateChatActivity::class.java)
                    intent.putExtra("person", person)
                    intent.putExtra("privateChat", privateChat)
                    activity.startActivity(intent)
                }
            }
        }
    }
}
