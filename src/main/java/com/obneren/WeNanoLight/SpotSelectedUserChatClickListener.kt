/*
 * Closes the user popup on the spot screen and requests the private chat with the chosen person,
 * giving this listener to PrivateChatCallback for the result.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow
import com.obneren.WeNanoLight.Models.Person

class SpotSelectedUserChatClickListener(val activity: SpothubActivity, val popupWindow: PopupWindow, val person: Person) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        popupWindow.dismiss()
        activity.fb.getPrivateChat(person, PrivateChatCallback(this))
    }
}
