// Stand-in for maps-utils v3 ClusterRenderer / DefaultClusterRenderer: puts one marker per item or per cluster on the map, through the subclass's hooks, and routes marker clicks to the cluster manager's listeners.
package com.google.maps.android.clustering.view

import android.content.Context
import com.google.android.libraries.maps.GoogleMap
import com.google.android.libraries.maps.model.BitmapDescriptorFactory
import com.google.android.libraries.maps.model.Marker
import com.google.android.libraries.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.ui.IconGenerator

interface ClusterRenderer<T : ClusterItem> {
    fun onClustersChanged(clusters: Set<Cluster<T>>)
    fun onAdd()
    fun onRemove()
}

open class DefaultClusterRenderer<T : ClusterItem>(
    context: Context,
    map: GoogleMap,
    private val clusterManager: ClusterManager<T>
) : ClusterRenderer<T> {
    private val iconGenerator = IconGenerator(context)
    private val itemMarkers = LinkedHashMap<Marker, T>()
    private val clusterMarkers = LinkedHashMap<Marker, Cluster<T>>()
    var minClusterSize = 4

    override fun onAdd() {
        clusterManager.markerCollection.setOnMarkerClickListener { marker ->
            val item = itemMarkers[marker]
            item != null && clusterManager.clusterItemClickListener?.onClusterItemClick(item) == true
        }
        clusterManager.clusterMarkerCollection.setOnMarkerClickListener { marker ->
            val cluster = clusterMarkers[marker]
            cluster != null && clusterManager.clusterClickListener?.onClusterClick(cluster) == true
        }
    }

    override fun onRemove() {
        clusterManager.markerCollection.setOnMarkerClickListener(null)
        clusterManager.clusterMarkerCollection.setOnMarkerClickListener(null)
        clear()
    }

    private fun clear() {
        itemMarkers.keys.forEach { clusterManager.markerCollection.remove(it) }
        clusterMarkers.keys.forEach { clusterManager.clusterMarkerCollection.remove(it) }
        itemMarkers.clear()
        clusterMarkers.clear()
    }

    /** Draws the clusters afresh: a cluster marker where [shouldRenderAsCluster], else one marker per item. */
    override fun onClustersChanged(clusters: Set<Cluster<T>>) {
        // Each call removes every marker and adds new ones, so a Marker looked up earlier is gone
        // afterwards, whereas maps-utils reuses the markers of items still shown and animates the
        // change.
        clear()
        for (cluster in clusters) {
            if (shouldRenderAsCluster(cluster)) {
                val options = MarkerOptions().position(cluster.position)
                onBeforeClusterRendered(cluster, options)
                clusterMarkers[clusterManager.clusterMarkerCollection.addMarker(options)] = cluster
            } else for (item in cluster.items) {
                val options = MarkerOptions().position(item.position)
                if (item.title != null) options.title(item.title).snippet(item.snippet) else options.title(item.snippet)
                onBeforeClusterItemRendered(item, options)
                itemMarkers[clusterManager.markerCollection.addMarker(options)] = item
            }
        }
    }

    protected open fun shouldRenderAsCluster(cluster: Cluster<T>) = cluster.size >= minClusterSize

    protected open fun onBeforeClusterItemRendered(item: T, markerOptions: MarkerOptions) {}

    protected open fun onBeforeClusterRendered(cluster: Cluster<T>, markerOptions: MarkerOptions) {
        // The icon shows the exact count, such as 23, where maps-utils shows a bucket, such as
        // 20+, on a coloured circle.
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(cluster.size.toString())))
    }

    // Look-ups (also for runs and tests).
    fun getMarker(item: T): Marker? = itemMarkers.entries.firstOrNull { it.value == item }?.key
    fun getClusterItem(marker: Marker): T? = itemMarkers[marker]
    fun getCluster(marker: Marker): Cluster<T>? = clusterMarkers[marker]
}
