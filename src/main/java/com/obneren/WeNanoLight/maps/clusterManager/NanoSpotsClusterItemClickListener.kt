/*
 * Sends a tap on a single spot marker to the view model as the selected spot and returns true,
 * which consumes the tap so the default marker click behaviour does not run.
 */
package com.obneren.WeNanoLight.maps.clusterManager

import android.content.Context
import com.google.maps.android.clustering.ClusterManager
import com.obneren.WeNanoLight.Models.SpotAnnotation
import com.obneren.WeNanoLight.viewmodels.NanoSpotsViewModel

class NanoSpotsClusterItemClickListener(val context: Context, private val viewModel: NanoSpotsViewModel) :
    ClusterManager.OnClusterItemClickListener<SpotAnnotation> {
    override fun onClusterItemClick(spotAnnotation: SpotAnnotation): Boolean {
        viewModel.updateSelectedSpot(spotAnnotation)
        return true
    }
}
