/*
 * Draws each Business item as a map marker whose icon shows its state, through the clustering
 * library's renderer hooks. Before a business marker is added, onBeforeClusterItemRendered fills
 * its MarkerOptions with position, title, a centred anchor and an icon from getBusinessIcon.
 * getBusinessIcon picks one of six drawables from acceptsNano, isSpotOpen and whether a promotion
 * is active. Businesses stay as separate markers unless a cluster holds more than twenty.
 */
package com.obneren.WeNanoLight.maps.clusterManager

import android.content.Context
import android.graphics.drawable.ShapeDrawable
import android.util.SparseArray
import com.google.android.libraries.maps.GoogleMap
import com.google.android.libraries.maps.model.BitmapDescriptor
import com.google.android.libraries.maps.model.LatLng
import com.google.android.libraries.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator
import com.obneren.WeNanoLight.Business
import com.obneren.WeNanoLight.Helpers.CommonHelper
import com.obneren.WeNanoLight.R

class BusinessClusterRenderer(private val context: Context, private val map: GoogleMap, clusterManager: ClusterManager<Business>) : DefaultClusterRenderer<Business>(context, map, clusterManager){

    private val commonHelper = CommonHelper()

    private var mDensity: Float
    private val mIcons = SparseArray<BitmapDescriptor>()
    private var mColoredCircleBackground: ShapeDrawable? = null
    private var mIconGenerator: IconGenerator

    init {

        mDensity = context.resources.displayMetrics.density
        mIconGenerator = IconGenerator(context)
    }

    override fun onBeforeClusterItemRendered(item: Business, markerOptions: MarkerOptions) {
        // Passes a size of 0.5, so the 50.0 default of setMarketOptions is not used on this path;
        // the value goes unchanged to CommonHelper.getBitmapDescriptor.
        setMarketOptions(markerOptions, item, 0.5)
    }

    private fun setMarketOptions(markerOptions: MarkerOptions, businessItem: Business, iconSize: Double = 50.0) {

        val businessIcon = getBusinessIcon(businessItem, iconSize)

        // The 0.5f, 0.5f anchor puts the centre of the icon, not its bottom edge, on the business
        // coordinate.
        markerOptions.position(LatLng(businessItem.latitude, businessItem.longitude))
            .title(businessItem.title)
            .icon(businessIcon)
            .anchor(0.5f, 0.5f)
    }

    private fun getBusinessIcon(businessItem: Business, iconSize: Double): BitmapDescriptor {

        // acceptsNano is checked first, so a business that accepts nano gets one of the two
        // acceptnano icons whatever isSpotOpen says; open or closed only matters for businesses
        // that do not accept it. For example, acceptsNano false, isSpotOpen false and a non-null
        // activePromotion gives business_inactive_promo.
        return if (businessItem.acceptsNano){

            if(businessItem.activePromotion != null){

                //Accepts nano and has promo
                commonHelper.getBitmapDescriptor(
                    context,
                    R.drawable.business_acceptnano_promo,
                    iconSize)
            } else{

                //Accepts Nano but no promo
                commonHelper.getBitmapDescriptor(
                    context,
                    R.drawable.business_acceptnano,
                    iconSize)
            }
        } else{

            if (businessItem.isSpotOpen){

                if(businessItem.activePromotion != null){

                    //Open with promo
                    commonHelper.getBitmapDescriptor(
                        context,
                        R.drawable.business_active_promo,
                        iconSize)
                } else{

                    //Open but no promo
                    commonHelper.getBitmapDescriptor(
                        context,
                        R.drawable.business_active,
                        iconSize)
                }
            } else{

                if(businessItem.activePromotion != null){

                    //Closed but has promo
                    commonHelper.getBitmapDescriptor(
                        context,
                        R.drawable.business_inactive_promo,
                        iconSize)
                } else{

                    //Closed
                    commonHelper.getBitmapDescriptor(
                        context,
                        R.drawable.business_inactive,
                        iconSize)
                }
            }
        }
    }

    /**
     * Replaces the library's default minimum cluster size: 21 businesses are drawn as one cluster
     * icon, while 20 or fewer are drawn as individual markers.
     */
    override fun shouldRenderAsCluster(cluster: Cluster<Business>): Boolean {
        return cluster.size > 20
    }
}
