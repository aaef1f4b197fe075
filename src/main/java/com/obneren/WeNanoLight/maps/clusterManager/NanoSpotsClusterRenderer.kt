/*
 * Renders SpotAnnotation items as map markers for the clustering library. For each item,
 * onBeforeClusterItemRendered fills the MarkerOptions with the annotation's coordinate, spot
 * title, alpha and a centred anchor. The icon is built from the drawable that getMarkerIcon picks
 * for the annotation's icon string. Spots are grouped into a cluster icon only when more than
 * twenty fall together.
 */
package com.obneren.WeNanoLight.maps.clusterManager

import android.content.Context
import com.google.android.libraries.maps.GoogleMap
import com.google.android.libraries.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator
import com.obneren.WeNanoLight.Helpers.CommonHelper
import com.obneren.WeNanoLight.Models.SpotAnnotation
import com.obneren.WeNanoLight.R

class NanoSpotsClusterRenderer(private val context: Context, private val map: GoogleMap, clusterManager: ClusterManager<SpotAnnotation>) : DefaultClusterRenderer<SpotAnnotation>(context, map, clusterManager){

    private val commonHelper = CommonHelper()
    private var mIconGenerator: IconGenerator
    init {
        mIconGenerator = IconGenerator(context)
    }

    override fun onBeforeClusterItemRendered(item: SpotAnnotation, markerOptions: MarkerOptions) {
        setMarketOptions(markerOptions, item)
    }

    private fun setMarketOptions(markerOptions: MarkerOptions, spotAnnotation: SpotAnnotation, iconSize: Double = 0.5) {

        // Charity spots are drawn at 2.0 instead of the 0.5 default, four times larger; this
        // depends on spot.isCharity, not on the icon string being "charity".
        val size = if (spotAnnotation.spot.isCharity) {
            2.0
        } else {
            iconSize
        }
        markerOptions.position(spotAnnotation.coordinate)
            .title(spotAnnotation.spot.title)
            .icon(commonHelper.getBitmapDescriptor(context, getMarkerIcon(spotAnnotation.icon), size))
            .alpha(spotAnnotation.alpha)
            .anchor(0.5f, 0.5f)
    }

    /**
     * With this override, 21 spots show as one cluster and 20 or fewer as separate markers.
     */
    override fun shouldRenderAsCluster(cluster: Cluster<SpotAnnotation>): Boolean {
        return cluster.size > 20
    }

    private fun getMarkerIcon(icon: String): Int{
        // Icon strings are matched exactly; any string not listed, including one that differs only
        // in capitalisation, falls back to the active_spot drawable.
        return when(icon){
            "inactive" -> R.drawable.inactive_spot
            "active" -> R.drawable.active_spot
            "empty" -> R.drawable.empty_spot
            "owner" -> R.drawable.user_spot
            "special" -> R.drawable.special_spot
            "marketplace" -> R.drawable.marketplace_spot
            "charity" -> R.drawable.charity_mapicon
            "owner_milestone" -> R.drawable.milestone_owned_spot
            "active_milestone" -> R.drawable.milestone_active_spot
            "empty_milestone" -> R.drawable.milestone_empty_spot
            "custom" -> R.drawable.sos_mapicon
            else -> R.drawable.active_spot
        }
    }
}
