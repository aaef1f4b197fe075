// Stand-in for maps-utils v3 clustering (Cluster, ClusterManager): keeps items, groups nearby ones at the map's zoom, and hands the groups to its renderer.
package com.google.maps.android.clustering

import android.content.Context
import com.google.android.libraries.maps.GoogleMap
import com.google.android.libraries.maps.model.LatLng
import com.google.maps.android.clustering.view.ClusterRenderer
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.collections.MarkerManager
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin

interface Cluster<T : ClusterItem> {
    val position: LatLng
    val items: Collection<T>
    val size: Int
}

private class StaticCluster<T : ClusterItem>(override val position: LatLng, override val items: List<T>) : Cluster<T> {
    override val size get() = items.size
    override fun toString() = "Cluster{position=$position, size=$size}"
}

class ClusterManager<T : ClusterItem>(private val context: Context, private val map: GoogleMap, val markerManager: MarkerManager) {
    fun interface OnClusterClickListener<T : ClusterItem> { fun onClusterClick(cluster: Cluster<T>): Boolean }
    fun interface OnClusterItemClickListener<T : ClusterItem> { fun onClusterItemClick(item: T): Boolean }

    /** Markers of single items, and markers of clusters. */
    val markerCollection = markerManager.newCollection()
    val clusterMarkerCollection = markerManager.newCollection()

    private val itemSet = LinkedHashSet<T>()
    val items: Collection<T> get() = ArrayList(itemSet)

    var clusterClickListener: OnClusterClickListener<T>? = null
        private set
    var clusterItemClickListener: OnClusterItemClickListener<T>? = null
        private set
    var animate = true
        private set

    var renderer: ClusterRenderer<T> = DefaultClusterRenderer(context, map, this)
        set(value) {
            field.onRemove()
            field = value
            value.onAdd()
            cluster()
        }

    init {
        renderer.onAdd()
    }

    /**
     * Only stored here, so it changes nothing on the map; maps-utils passes the flag on to its
     * renderer.
     */
    fun setAnimation(animate: Boolean) { this.animate = animate }
    fun setOnClusterClickListener(listener: OnClusterClickListener<T>?) { clusterClickListener = listener }
    fun setOnClusterItemClickListener(listener: OnClusterItemClickListener<T>?) { clusterItemClickListener = listener }

    fun addItem(item: T) = itemSet.add(item)
    fun addItems(items: Collection<T>) = itemSet.addAll(items)
    fun removeItem(item: T) = itemSet.remove(item)
    fun clearItems() = itemSet.clear()

    /**
     * Groups the items: at the map's whole zoom level, every item not yet taken gathers the untaken
     * items within a square of 100 px (of a 256 px world tile) around it.
     */
    fun cluster() {
        // Clusters and renders at once, before cluster() returns, whereas maps-utils clusters on a
        // background task and redraws later.
        val zoom = map.cameraPosition.zoom.toInt()
        val half = 100.0 / 256.0 / 2.0.pow(zoom) / 2
        fun x(p: LatLng) = (p.longitude + 180.0) / 360.0
        fun y(p: LatLng) = sin(p.latitude * PI / 180).coerceIn(-0.9999, 0.9999).let { 0.5 - ln((1 + it) / (1 - it)) / (4 * PI) }
        val taken = HashSet<T>()
        val clusters = LinkedHashSet<Cluster<T>>()
        for (item in itemSet) {
            if (item in taken) continue
            val px = x(item.position); val py = y(item.position)
            // An item stays in the first cluster that takes it, unlike maps-utils, which moves an
            // item to a nearer cluster found later.
            val members = itemSet.filter { it !in taken && abs(x(it.position) - px) <= half && abs(y(it.position) - py) <= half }
            taken.addAll(members)
            clusters.add(StaticCluster(item.position, members))
        }
        renderer.onClustersChanged(clusters)
    }
}
