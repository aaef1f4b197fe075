/*
 * Shows the moderated reported messages: it clears the unmoderated button's highlight, highlights
 * the clicked view, then fetches all reports for the spot.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.ImageView

class ModeratedClickListener(
    private val activity: SpothubModroomActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.findViewById<ImageView>(R.id.modroom_unmoderated_btn).background = activity.getDrawable(R.color.LT_buttonGreen)
        view.background = activity.getDrawable(R.color.light_green_edit_text_color)
        // Only messages with moderated set to true are kept, and sorting puts the oldest first, so
        // reports at times 30 and 10 become 10, 30.
        activity.fb.getAllReportedMessages(activity.spotAnnotation.spot){ messages->
            activity.reportedMessages =
                ArrayList(messages.filter { message -> message.moderated }.sortedWith(ModeratedTimeComparator()))
            activity.updateContentList()
        }
    }
}
