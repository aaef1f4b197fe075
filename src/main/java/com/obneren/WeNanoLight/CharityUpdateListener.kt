/*
 * Applies each charity snapshot to the hub screen. It stores the charity on the activity, swaps
 * the listener registration, and fills in donor count, title, short description and goal progress.
 * A goal given in Nano is compared with the donated amount directly. A goal in another currency is
 * first converted to Nano with a fetched bid price, and that comparison and goal label run inside
 * the request callback, after the response arrives. Reaching the goal replaces the short
 * description and sets fullyFunded on the charity object.
 */
package com.obneren.WeNanoLight

import android.os.StrictMode
import android.util.Log
import android.widget.TextView

import com.google.firebase.firestore.ListenerRegistration
import com.obneren.WeNanoLight.API.API
import com.obneren.WeNanoLight.Models.Charity

import java.util.Currency
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class CharityUpdateListener(private val activity: CharityhubActivity) : (ListenerRegistration?, Charity?) -> Unit {
    override fun invoke(
        listenerRegistration: ListenerRegistration?,
        charity: Charity?
    ) {
        Log.d("CHARITY", charity.toString())
        // A null charity is ignored entirely, leaving the previous charity and listener
        // registration in place.
        charity?.let{ chr ->
            activity.charity = chr
            if (activity.charityListener !== listenerRegistration) activity.charityListener?.remove()
            activity.charityListener = listenerRegistration
            val donated = activity.findViewById<TextView>(R.id.charityhub_donators)
            donated.text = "${chr.donors} donors"
            val header = activity.findViewById<TextView>(R.id.charityhub_header)
            header.text = chr.title
            val shortDescription = activity.findViewById<TextView>(R.id.charityhub_short_description)
            shortDescription.text = chr.shortDescription
            // A goalAmount of zero or less means there is no target, so the else branch shows only
            // the running total.
            if (chr.goalAmount > 0) {
                if (chr.currency == "NANO") {
                    val goal = activity.findViewById<TextView>(R.id.charityhub_donated)
                    goal.text = "${activity.round(chr.NANODonated, 2)} / ${chr.goalAmount} Nano goal"
                    // In the Nano branch only the description and flag change; the donate button
                    // and its text are left as they are, unlike the fiat branch.
                    if (chr.NANODonated >= chr.goalAmount) {
                        val shortDescription =
                            activity.findViewById<TextView>(R.id.charityhub_short_description)
                        shortDescription.text =
                            "This charity is fully funded! Thank you everyone!"
                        chr.fullyFunded = true
                    }
                } else {
                    // currency is reassigned to the USD code when the response lacks the charity's
                    // own currency.
                    var currency = chr.currency
                    var bidPrice = 0.0

                    StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

                    // The goal is given in fiat; convert it to Nano with the current bid price
                    API(activity).sendGetRequest("https://api.moonpay.io/v3/currencies/nano/bid_price?apiKey=YOUR_MOONPAY_API_KEY") {
                        // A null response leaves the goal label unchanged.
                        if (it != null) {
                            try {
                                val json = JSONObject(it)
                                // The response is read as a JSON object keyed by currency code,
                                // and a missing code falls back to the USD price.
                                if (json.has(currency)) {
                                    bidPrice = json.getDouble(currency)
                                } else {
                                    bidPrice = json.getDouble("USD")
                                    currency = Currency.getInstance(Locale.US).toString()
                                }
                            } catch (e: JSONException) {
                                Log.e("CHARITY", "Could not read bid price", e)
                                // A malformed response ends the callback here, without touching
                                // any label.
                                return@sendGetRequest
                            }

                            // The fiat goal divided by the fiat price of one Nano gives the goal
                            // in Nano. For example, a goal of 100 at a bid price of 2.0 gives a
                            // fundAmount of 50.0, so 50 or more Nano donated counts as funded.
                            val fundAmount = chr.goalAmount / bidPrice
                            if (chr.NANODonated >= fundAmount) {
                                val shortDescription =
                                    activity.findViewById<TextView>(R.id.charityhub_short_description)
                                shortDescription.text =
                                    "This charity is fully funded! Thank you everyone!"
                                chr.fullyFunded = true
                                // Besides the description, the fiat branch relabels the donate
                                // button, makes it unclickable and changes the text beneath it.
                                val payBtn = activity.findViewById<TextView>(R.id.charityhub_bottom_donate_btn)
                                payBtn.text = "FUNDED!"
                                payBtn.isClickable = false
                                val payText = activity.findViewById<TextView>(R.id.charityhub_bottom_donatetext)
                                payText.text = "reached its goal!"
                            }
                            val goal = activity.findViewById<TextView>(R.id.charityhub_donated)
                            goal.text =
                                "${activity.round(chr.NANODonated, 2)} / ${activity.round(fundAmount, 2)} Nano goal"
                        }
                    }
                }
            } else {
                // With no goal, activity.round(…, 2) is applied to the donated amount and shown as
                // a plain total.
                val goal = activity.findViewById<TextView>(R.id.charityhub_donated)
                goal.text = "Total donations: ${activity.round(chr.NANODonated, 2)} Nano"
            }
        }
    }
}
