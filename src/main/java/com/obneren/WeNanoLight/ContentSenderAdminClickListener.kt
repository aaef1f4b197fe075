/*
 * On click, closes the popup and looks up the reported message's sender through the activity's fb
 * object. It opens the admin popup for that person; a null lookup result does nothing.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.SpotReport

class ContentSenderAdminClickListener(private val activity: SpothubModroomActivity, private val popupWindow: PopupWindow, private val spotReport: SpotReport) : View.OnClickListener {
    override fun onClick(p0: View?) {
        popupWindow.dismiss()
        activity.fb.getPersonFromDB(spotReport.spotMessage.sender) { person: Person? ->
            if (person != null) {
                activity.openAdminPopup(person)
            }
        }
    }
}
