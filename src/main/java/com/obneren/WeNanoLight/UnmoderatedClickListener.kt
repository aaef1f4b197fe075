/*
 * Mirrors the moderated tab: it clears the moderated button's highlight, highlights the clicked
 * view, and loads the spot's reported messages.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.ImageView

class UnmoderatedClickListener(
    private val activity: SpothubModroomActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.findViewById<ImageView>(R.id.modroom_moderated_btn).background = activity.getDrawable(R.color.LT_buttonGreen)
        view.background = activity.getDrawable(R.color.light_green_edit_text_color)
        // filterNot keeps the reports whose moderated flag is false, then sorts them with the
        // oldest timeOfReport first before updateContentList runs.
        activity.fb.getAllReportedMessages(activity.spotAnnotation.spot){ messages->
            activity.reportedMessages =
                ArrayList(messages.filterNot { message -> message.moderated }.sortedWith(UnmoderatedTimeComparator()))
            activity.updateContentList()
        }
    }
}
