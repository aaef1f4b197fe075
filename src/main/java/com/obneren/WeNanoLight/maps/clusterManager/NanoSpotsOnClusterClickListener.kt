/*
 * Zooms the map to a tapped cluster by building bounds that contain every item's position and
 * animating the camera to fit them.
 */
package com.obneren.WeNanoLight.maps.clusterManager

import android.util.Log
import com.google.android.libraries.maps.CameraUpdateFactory
import com.google.android.libraries.maps.GoogleMap
import com.google.android.libraries.maps.model.LatLngBounds
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.obneren.WeNanoLight.Models.SpotAnnotation

class NanoSpotsOnClusterClickListener(private val map: GoogleMap, private val clusterManager: ClusterManager<SpotAnnotation>) :
    ClusterManager.OnClusterClickListener<SpotAnnotation> {

    private val tag = "OnClusterClickListener"
    override fun onClusterClick(spotAnnotationCluster: Cluster<SpotAnnotation>): Boolean {

        val builder = LatLngBounds.builder()
        for (annotation in spotAnnotationCluster.items){
            builder.include(annotation.position)
        }

        val bounds = builder.build()

        Log.d(tag, "We are going to animate the camera")
        return try {
            // The 100 is padding in pixels kept between the bounds and the map edges.
            // newLatLngBounds with padding throws if the map has not been laid out yet; the catch
            // then returns false so the click is not treated as handled.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))
            true
        }catch (e: Exception){
            e.printStackTrace()
            false
        }

    }
}
