/*
 * Handles the View Profile button. It dismisses the popup owned by ActivityPopupPersonBinder and
 * opens ContactActivity with the chosen person under the person key.
 */
package com.obneren.WeNanoLight

import android.content.Intent
import android.view.View
import com.obneren.WeNanoLight.Models.Person

class ViewProfileClickListener(val binder: ActivityPopupPersonBinder, val person: Person) : View.OnClickListener
{
    override fun onClick(view: View)
    {
        binder.popupWindow.dismiss()
        val detailIntent = Intent(binder.dashboardActivity, ContactActivity::class.java)
        detailIntent.putExtra("person",person)
        binder.dashboardActivity.startActivity(detailIntent)
    }
}
