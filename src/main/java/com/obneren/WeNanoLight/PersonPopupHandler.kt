/*
 * Completes an activity popup once the sender's person lookup returns. With a person, it shows
 * their nickname and wires the pay button to PayActivity and the context button to
 * ContactActivity, both passing the person. Without one, it shows the raw sender account and wires
 * only the pay button, to PayAccountActivity.
 */
package com.obneren.WeNanoLight

import android.content.Intent
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.Person

class PersonPopupHandler (activity: DashboardActivity, view: View, popupWindow: PopupWindow, activityItem: Activity) : (Person?) -> Unit{
    private var activity: DashboardActivity
    private var view: View
    private var popupWindow: PopupWindow
    private var activityItem: Activity

    init {
        this.activity = activity
        this.view = view
        this.popupWindow = popupWindow
        this.activityItem = activityItem
    }

    override fun invoke(person: Person?) {
        if(person !=null) {
            // Every button listener here dismisses the popup before starting the next screen.
            view.findViewById<TextView>(R.id.activitypopup_newtransaction_btn)
                .setOnClickListener(View.OnClickListener {
                    popupWindow.dismiss()
                    val intent = Intent(activity, PayActivity::class.java)
                    intent.putExtra("person", person)
                    activity.startActivity(intent)
                })
            view.findViewById<TextView>(R.id.activitypopup_ref).text = person.nickName
            view.findViewById<TextView>(R.id.activitypopup_context_btn).text="View Profile"
            view.findViewById<TextView>(R.id.activitypopup_context_btn).setOnClickListener(View.OnClickListener {
                popupWindow.dismiss()
                val intent = Intent(activity, ContactActivity::class.java)
                intent.putExtra("person", person)
                activity.startActivity(intent)
            })
        }else {
            // Unknown sender: pay the raw account instead
            view.findViewById<TextView>(R.id.activitypopup_ref).text = activityItem.sender
            view.findViewById<TextView>(R.id.activitypopup_newtransaction_btn).setOnClickListener(View.OnClickListener {
                popupWindow.dismiss()
                val intent = Intent(activity, PayAccountActivity::class.java)
                // PayAccountActivity gets the account string under "receiveAccount" rather than a
                // person under "person".
                intent.putExtra("receiveAccount", activityItem.sender)
                activity.startActivity(intent)
            })
        }
    }
}
