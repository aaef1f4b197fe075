/*
 * Hands a tapped Business marker to the view model as the selected business. Returning true marks
 * the click as consumed, so the cluster manager's default marker handling does not also run.
 */
package com.obneren.WeNanoLight.maps

import android.content.Context

import com.google.maps.android.clustering.ClusterManager
import com.obneren.WeNanoLight.Business
import com.obneren.WeNanoLight.viewmodels.NanoSpotsViewModel

class BusinessClusterItemClickListener(
    val context: Context,
    private val viewModel: NanoSpotsViewModel
) : ClusterManager.OnClusterItemClickListener<Business> {
    override fun onClusterItemClick(business: Business): Boolean {
        viewModel.updateSelectedBusiness(business)
        return true
    }
}
