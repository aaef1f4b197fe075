/*
 * Adds each fetched payout amount onto the accumulator passed in by the spot listener and shows
 * the total rounded to two places; an empty list shows the accumulator's starting value.
 */
package com.obneren.WeNanoLight

import android.widget.TextView
import com.obneren.WeNanoLight.Models.SpotPayOut
import kotlin.jvm.internal.Ref
import java.util.ArrayList

class ListenToSpotPayoutsCallback(private val listener: ListenToSpotListener, private val totalPayedout: Ref.DoubleRef) : (ArrayList<SpotPayOut>) -> Unit{
    override operator fun invoke(payouts: ArrayList<SpotPayOut>){
        for (payout in payouts){
            totalPayedout.element += payout.amount
        }
        listener.activity.findViewById<TextView>(R.id.spothub_payedout).text = "Paid out " + listener.activity.round(totalPayedout.element, 2) + " Nano"
    }
}
