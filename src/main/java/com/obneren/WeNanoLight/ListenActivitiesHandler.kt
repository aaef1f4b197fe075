/*
 * Handles each delivery of the dashboard's activity list. It stores the list and the listener
 * registration on the dashboard, refreshes the balance, and builds a new ActivityList adapter
 * whose item clicks go by the activity type. It then attaches that adapter to the activities
 * RecyclerView. Every call replaces the previous adapter rather than updating it.
 */
package com.obneren.WeNanoLight

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.ListenerRegistration
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.ViewComponents.ActivityList
import java.util.ArrayList

class ListenActivitiesHandler(activity: DashboardActivity) : (ArrayList<Activity>, ListenerRegistration?) -> Unit{
    private var activity: DashboardActivity

    init {
        this.activity = activity
    }

    override fun invoke(fbActivities: ArrayList<Activity>, registration: ListenerRegistration?) {
        Log.d("FBACT", fbActivities.size.toString())
        activity.getBalance()
        activity.activityListener = registration
        // The list must be stored before the adapter is built, since the adapter takes the list
        // from activity.activities.
        activity.activities=fbActivities
        Log.d("FBACT", activity.activities.size.toString())
        activity.adapter =
            ActivityList(activity.activities)
        activity.adapter.setOnItemClick {
            Log.d("ActivityInDash", it.title)
            // The clicked item is recorded on the dashboard before any branch runs.
            activity.activity=it
            if(it.type=="changeNowExchange"){
                val builder = CustomTabsIntent.Builder()
                val customTabsIntent = builder.build()
                // The item's ID is appended to the exchange transaction path, so an ID of abc
                // opens the page for that transaction.
                customTabsIntent.launchUrl(
                    activity,
                    Uri.parse("https://changenow.io/exchange/txs/"+it.ID)
                )
            }else if(it.type=="contact"){
                // The ContactActivity opens only if a person is found for the sender; otherwise
                // the click does nothing.
                activity.fb.getPersonFromDB(it.sender, { person ->
                   if(person!=null){
                       val intent = Intent(activity, ContactActivity::class.java)
                       intent.putExtra("person", person)
                       activity.startActivity(intent)
                   }

                })
            }else{
                activity.newActivityPopup(it)
            }

        }
        activity.findViewById<RecyclerView>(R.id.activities_list).adapter=activity.adapter
        activity.findViewById<RecyclerView>(R.id.activities_list).adapter?.notifyDataSetChanged()
    }
}
