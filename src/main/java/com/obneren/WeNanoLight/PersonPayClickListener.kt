/*
 * Click listener for paying a known person. It closes the popup and then opens PayActivity with
 * the person under the "person" extra.
 */
package com.obneren.WeNanoLight

import android.content.Intent
import android.view.View
import android.widget.PopupWindow
import com.obneren.WeNanoLight.Models.Person

class PersonPayClickListener(activity: DashboardActivity, popupWindow: PopupWindow, person: Person) :
    View.OnClickListener {
    private var activity: DashboardActivity
    private var popupWindow: PopupWindow
    private var person: Person

    init {
        this.activity = activity
        this.popupWindow = popupWindow
        this.person = person
    }

    /**
     * The popup is dismissed first, so it does not stay open behind the new screen.
     */
    override fun onClick(view: View?) {
        popupWindow.dismiss()
        val intent = Intent(activity, PayActivity::class.java)
        intent.putExtra("person", person)
        activity.startActivity(intent)
    }
}
