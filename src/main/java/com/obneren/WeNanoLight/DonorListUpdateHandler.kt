/*
 * Callback that takes a newly loaded donor list, stores it in the shared ObjectRef holders, and
 * installs a new DonorList adapter on the popup's top-donors RecyclerView.
 */
package com.obneren.WeNanoLight

import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obneren.WeNanoLight.Models.Donor
import com.obneren.WeNanoLight.ViewComponents.DonorList
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref

class DonorListUpdateHandler(private val donors: Ref.ObjectRef<ArrayList<Donor>>, private val donorListAdapter: Ref.ObjectRef<DonorList>, private val view: View): Function1<ArrayList<Donor>, Unit> {
    override fun invoke(p1: ArrayList<Donor>) {
        Log.d("DONORLIST", p1.size.toString())
        // The caller holds the same ObjectRef instances, so writing element here updates the list
        // and adapter it sees too.
        donors.element = p1
        donorListAdapter.element = DonorList(donors.element)

        val donorListRecyclerView = view.findViewById<RecyclerView>(R.id.popup_top_donors_recycleview)
        donorListRecyclerView.adapter = donorListAdapter.element

        // The adapter is replaced right before this, so this refresh acts on the new adapter.
        view.findViewById<RecyclerView>(R.id.popup_top_donors_recycleview).adapter?.notifyDataSetChanged()
    }

}
