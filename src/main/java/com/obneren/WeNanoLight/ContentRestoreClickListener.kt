/*
 * Undoes a deletion: on click, closes the popup and sets the report's message to not deleted. It
 * still marks the report moderated, saves both through fb, and refreshes the list.
 */
package com.obneren.WeNanoLight

import android.os.Handler
import android.view.View
import android.widget.PopupWindow
import com.obneren.WeNanoLight.Models.SpotReport

class ContentRestoreClickListener(private val activity: SpothubModroomActivity, private val popupWindow: PopupWindow, private val spotReport: SpotReport) : View.OnClickListener {
    override fun onClick(p0: View?) {
        popupWindow.dismiss()
        spotReport.spotMessage.deleted = false
        activity.fb.updateSpotMessage(spotReport.spotMessage)
        spotReport.moderated = true
        activity.fb.updateMessageReport(spotReport)
        // The list refresh is scheduled 2000 ms later rather than tied to completion of the two
        // updates.
        Handler().postDelayed({
            activity.updateContentList()
        }, 2000L)
    }
}
