/*
 * Closes the selected-user popup, then requests the private chat with the person and passes the
 * result to SelectedUserChatHandler.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow
import com.obneren.WeNanoLight.Models.Person

class SelectedUserChatClickListener(val activity: CharityhubActivity, private val popupWindow: PopupWindow, val person: Person): View.OnClickListener {
    override fun onClick(v: View) {
        popupWindow.dismiss()
        activity.fb.getPrivateChat(person, SelectedUserChatHandler(this))
    }

}
