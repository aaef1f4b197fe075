/*
 * Fills the activity popup once a person lookup returns, as a callback that takes a possibly null
 * Person. Each branch looks up views by id in the popup view and casts them to TextView, so that
 * view must hold these ids as TextViews or the cast throws.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.Person

class ActivityPopupPersonBinder(val dashboardActivity: DashboardActivity, val view : View, val popupWindow: PopupWindow, val activityItem: Activity) : (Person?) -> Unit
{
    override fun invoke(person: Person?)
    {
        // A non-null person gets its nickname, a person pay listener and a View Profile button.
        // Null falls back to activityItem.receiver with a PayAccountClickListener and leaves the
        // context button's text and listener as they were.
        if (person!=null)
        {
            (view.findViewById<View>(R.id.activitypopup_ref) as TextView).setText(person.nickName)
            (view.findViewById<View>(R.id.activitypopup_newtransaction_btn) as TextView).setOnClickListener(PersonPayClickListener(dashboardActivity, popupWindow, person))
            (view.findViewById<View>(R.id.activitypopup_context_btn) as TextView).setText("View Profile")
            (view.findViewById<View>(R.id.activitypopup_context_btn) as TextView).setOnClickListener(ViewProfileClickListener(this, person))
        }
        else
        {
            (view.findViewById<View>(R.id.activitypopup_ref) as TextView).setText(activityItem.receiver)
            (view.findViewById<View>(R.id.activitypopup_newtransaction_btn) as TextView).setOnClickListener(PayAccountClickListener(this))
        }

    }
}
