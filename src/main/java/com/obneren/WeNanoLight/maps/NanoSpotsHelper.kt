/*
 * Shows spots, businesses, the ISS marker and heat zones on a Google Map, fed by LiveData query
 * snapshots from NanoSpotsViewModel. setupClusterer must run after mMap is assigned: it builds two
 * cluster managers that share one MarkerManager, attaches renderers and click listeners, and
 * registers the observers. Each observer turns snapshot documents into models through
 * FirebaseHelper, filters them by expiry, ownership or settings, and hands them to a callback that
 * refills a cluster manager, moves the ISS marker or updates the heat map overlay. Special and
 * charity spots are only cached by their observers and are merged in when the main spot snapshot
 * next fires. The selection observers restore the previously selected marker, take the new one out
 * of clustering, update the bottom banner and animate the camera.
 */
package com.obneren.WeNanoLight.maps

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.google.android.libraries.maps.CameraUpdateFactory
import com.google.android.libraries.maps.GoogleMap
import com.google.android.libraries.maps.Projection
import com.google.android.libraries.maps.model.Circle
import com.google.android.libraries.maps.model.LatLng
import com.google.android.libraries.maps.model.TileOverlay
import com.google.android.libraries.maps.model.TileOverlayOptions
import com.google.android.libraries.maps.model.VisibleRegion
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.collections.MarkerManager
import com.google.maps.android.heatmaps.Gradient
import com.google.maps.android.heatmaps.HeatmapTileProvider
import com.obneren.WeNanoLight.Business
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.SpotHelper
import com.obneren.WeNanoLight.Helpers.getZoomLevelFromSpot
import com.obneren.WeNanoLight.Models.Heat
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotAnnotation
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.WeNanoApp
import com.obneren.WeNanoLight.maps.clusterManager.BusinessClusterRenderer
import com.obneren.WeNanoLight.maps.clusterManager.IssMarkerClickListener
import com.obneren.WeNanoLight.maps.clusterManager.NanoSpotsClusterItemClickListener
import com.obneren.WeNanoLight.maps.clusterManager.NanoSpotsClusterOnCameraMovementListener
import com.obneren.WeNanoLight.maps.clusterManager.NanoSpotsClusterRenderer
import com.obneren.WeNanoLight.maps.clusterManager.NanoSpotsOnClusterClickListener
import com.obneren.WeNanoLight.viewmodels.NanoSpotsViewModel

/**
 * Most methods dereference mMap and the cluster managers, so they need setupClusterer to have run
 * first; every observer is scoped to lifecycleOwner.
 */
class NanoSpotsHelper(
    internal val context: Context,
    internal val bottomBanner: BottomBanner,
    internal val viewModel: NanoSpotsViewModel,
    private val lifecycleOwner: LifecycleOwner
) {

    internal val tag = "NanoSpotsHelper"

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, so the map
     * must be set before setupClusterer or any map call.
     */
    lateinit var mMap: GoogleMap

    /**
     * Replaced whole by the special spots observer and read only when the main spot snapshot
     * fires, so a change here alone does not redraw the map.
     */
    private var specialSpots: ArrayList<Spot> = arrayListOf()
    /**
     * Holds the charity spots, which must be both unexpired and active unless the current user
     * hosts them; merged in the same way as specialSpots.
     */
    private var charitySpots: ArrayList<Spot> = arrayListOf()

    private var onCameraMovementListener: NanoSpotsClusterOnCameraMovementListener? = null
    internal var clusterItemClickListenerHelper: ClusterItemClickListenerHelper? = null

    /**
     * Kept together with heatMapOverlay so that a later heat result can swap the provider's data
     * in place instead of adding another overlay; both are reset to null when heat map mode turns
     * off.
     */
    internal var heatMapProvider: HeatmapTileProvider? = null
    internal var heatMapOverlay: TileOverlay? = null



    fun getNanoSpotsClusterManager(): ClusterManager<SpotAnnotation>? {
        return nanoSpotsClusterManager
    }

    fun setNanoSpotsClusterManager(mNanoSpotsClusterManager: ClusterManager<SpotAnnotation>?) {
        this.nanoSpotsClusterManager = mNanoSpotsClusterManager
    }

    fun getBusinessessClusterManager(): ClusterManager<Business>? {
        return businessessClusterManager
    }

    fun setBusinessessClusterManager(mBusinessessClusterManager: ClusterManager<Business>?) {
        this.businessessClusterManager = mBusinessessClusterManager
    }

    /**
     * Null until setupClusterer runs, so the getters can return null before then.
     */
    private var nanoSpotsClusterManager: ClusterManager<SpotAnnotation>? = null
    private var businessessClusterManager: ClusterManager<Business>? = null


    internal var nanoIssHelper: NanoISSHelper? = null
    /**
     * The JvmName annotations rename the property accessors so they do not clash on the JVM with
     * the explicit getHeatMapHelper and setHeatMapHelper methods below; the same holds for
     * userHeatZone.
     */
    @get:JvmName("heatMapHelperValue") @set:JvmName("heatMapHelperValue")
    var heatMapHelper: HeatMapHelper? = null

    @get:JvmName("userHeatZoneValue") @set:JvmName("userHeatZoneValue")
    var userHeatZone: Circle? = null

    fun getHeatMapHelper(): HeatMapHelper? {
        return heatMapHelper
    }

    fun setHeatMapHelper(mHeatMapHelper: HeatMapHelper?) {
        this.heatMapHelper = mHeatMapHelper
    }

    /**
     * Created in setupClusterer from the shared MarkerManager; issCallbackCreator dereferences it
     * with !!, so an ISS result arriving before setup would throw.
     */
    private var issCollection: MarkerManager.Collection? = null

    fun getUserHeatZone(): Circle? {
        return userHeatZone
    }

    fun setUserHeatZone(mUserHeatZone: Circle?) {
        this.userHeatZone = mUserHeatZone
    }

    /**
     * Replaced by the business observer; toggleDisplayBusiness puts this list back onto the map
     * when the zoom is high enough.
     */
    internal var businesses: ArrayList<Business> = arrayListOf()


    fun setupClusterer() {

        // A single MarkerManager backs both cluster managers and the ISS collection, so one
        // map-level marker click listener can route each click to the collection that owns the
        // marker.
        val markerManager = MarkerManager(mMap)
        clusterItemClickListenerHelper = ClusterItemClickListenerHelper(mMap)

        nanoSpotsClusterManager = ClusterManager(context, mMap, markerManager)
        businessessClusterManager = ClusterManager(context, mMap, markerManager)

        // The same listener object handles both camera idle and camera move events and gets this
        // helper so it can call back into it.
        onCameraMovementListener = NanoSpotsClusterOnCameraMovementListener(mMap, viewModel, this);
        mMap.setOnCameraIdleListener(onCameraMovementListener)
        mMap.setOnCameraMoveListener(onCameraMovementListener)

        // Only spot clusters animate; the business manager keeps its default.
        nanoSpotsClusterManager!!.setAnimation(true)
        nanoSpotsClusterManager!!.renderer = NanoSpotsClusterRenderer(
            context,
            mMap,
            nanoSpotsClusterManager!!
        )

        businessessClusterManager!!.renderer =
            BusinessClusterRenderer(context, mMap, businessessClusterManager!!)

        nanoSpotsClusterManager!!.setOnClusterClickListener(
            NanoSpotsOnClusterClickListener(
                mMap,
                nanoSpotsClusterManager!!
            )
        )

        nanoIssHelper = NanoISSHelper(context, mMap)

        // Heat maps
        heatMapHelper = HeatMapHelper(mMap, this)



        // Adding on click handlers
        setupOnClickListeners()

        // Observers are registered only after the managers and helpers exist, because their
        // callbacks dereference them with !!.
        setupViewModelObservers()

        // Set last, so it replaces the listener set inside setupOnClickListeners and marker clicks
        // go through markerManager.
        mMap.setOnMarkerClickListener(markerManager)

        // The ISS marker lives in its own collection, keyed by NanoISSHelper.getISS(), outside the
        // spot cluster manager, so its clicks go to IssMarkerClickListener.
        issCollection = markerManager.newCollection(NanoISSHelper.getISS())
        issCollection!!.setOnMarkerClickListener(
            IssMarkerClickListener(
                viewModel,
                nanoIssHelper!!
            )
        )


    }

    /**
     * Only triggers the requests; the results come back through the special and charity snapshot
     * observers.
     */
    fun getSpecialAndCharities() {
        viewModel.getSpecialSpots()
        viewModel.getCharitySpots()
    }

    fun getBusinesses() {

        viewModel.getBusinesses()

    }

    fun getISS() {
       viewModel.getIss()
    }

    fun toggleDisplayBusiness(zoom: Float) {
        // Zoom levels below 8 hide all businesses, so 7.5 clears the manager and 8.0 shows them;
        // in both branches clearItems runs first, so repeated calls never add duplicate items.
        if (zoom < 8) {
            // removing all businesses from the map
            businessessClusterManager?.clearItems()
            businessessClusterManager?.cluster()
        } else {

            // adding all businesses to the map
            businessessClusterManager?.clearItems()
            businessessClusterManager?.addItems(businesses)
            businessessClusterManager?.cluster()

        }
    }

    /**
     * Heat data is requested only for the currently visible map bounds, and it is returned through
     * heatMapQuerySnapshot.
     */
    fun getHeatMaps() {

        // get coordinates to draw (bounds)
        val projection: Projection = mMap.projection
        val visibleRegion: VisibleRegion = projection.visibleRegion
        val bounds = visibleRegion.latLngBounds
        viewModel.getHeatmaps(bounds)
    }


    /**
     * The ISS is drawn in issCollection rather than by the spot cluster manager, so an annotation
     * titled "The ISS" is not added back; a null annotation means nothing was selected.
     */
    internal fun addPreviousSpotToClusterManager(previousSpotAnnotation: SpotAnnotation?) {

        if (previousSpotAnnotation != null) {
            if (previousSpotAnnotation.title != "The ISS") {
                Log.d(tag, "There was a previous spot that we should now render")
                nanoSpotsClusterManager!!.addItem(previousSpotAnnotation)
                nanoSpotsClusterManager!!.cluster()
            }

        }

    }

    /**
     * Order matters: the drawn circle is removed first because it returns the previously selected
     * annotation, which is then put back into clustering before the selection is cleared and the
     * banner reset; the !! requires setupClusterer to have run.
     */
    fun resetMap() {

        // Remove the previous selected spot marker
        val previousSpotAnnotation = clusterItemClickListenerHelper!!.removeDrawnCircle()

        // Readd the previous marker
        addPreviousSpotToClusterManager(previousSpotAnnotation)

        viewModel.removeSelectedSpot()

        bottomBanner.resetBottomBannerToDefaultText()

    }

    fun mapFilterDialog(activity: Activity) {
        MapFilterDialog(activity, viewModel, mMap).displayMapFilterPopup()
    }

    private fun setupOnClickListeners() {

        // The early return guards a call made before the managers exist; when this is called from
        // setupClusterer they are already set.
        Log.d(tag, "going to setup on click listeners unless ${nanoSpotsClusterManager == null}")
        if (nanoSpotsClusterManager == null) return

        nanoSpotsClusterManager!!.setOnClusterItemClickListener(
            NanoSpotsClusterItemClickListener(
                context,
                viewModel
            )
        )
        businessessClusterManager!!.setOnClusterItemClickListener(
            BusinessClusterItemClickListener(
                context,
                viewModel
            )
        )

        // This listener is overwritten by the one setupClusterer sets after this method returns.
        mMap.setOnMarkerClickListener(nanoSpotsClusterManager?.markerManager)

        // resetting the map on background click
        mMap.setOnMapClickListener {
            // A tap on empty map area deselects whatever spot is currently shown.
            resetMap()
        }
    }

    /**
     * Filters the snapshot already held rather than waiting for a new one; unlike the observer it
     * keeps charity spots from the snapshot and does not add the cached special or charity lists,
     * and with no user nothing happens.
     */
    fun getCurrentSpots() {

        val currentUser = UserManager.getUser()

        if (currentUser != null) {

            val callback = querySnapshotCallbackCreator()

            val spotAnnotations = viewModel.nanoSpotQuerySnapshot

            // timeEnds is compared in seconds: with now at 1000 s, a spot ending at 900 is expired
            // and stays only if its hostAccount is the current user's accountID; a null snapshot
            // yields an empty list, which is still passed on.
            val filteredSpotAnnotations = spotAnnotations.value?.documents?.map {
                FirebaseHelper.getSpotInfoFromDB(it)
            }?.filter {

                // If the spot is still alive, a spotter can see it
                // If the spot is not active anymore, only the creator can see and redeem coins
                System.currentTimeMillis() / 1000 < it.timeEnds || it.hostAccount == currentUser.accountID

            } ?: arrayListOf()

            SpotHelper.getPublicSpotAnnotationsWithPayoutStatus(filteredSpotAnnotations, viewModel.currentLocation.value, callback)
        }

    }

    private fun setupViewModelObservers() {

        // Without a logged-in user no observers are registered, so nothing is ever drawn by this
        // helper.
        val currentUser = UserManager.getUser()

        if (currentUser != null) {

            // Observing Spots
            viewModel.nanoSpotQuerySnapshot.observe(lifecycleOwner, Observer { value ->

                val callback = querySnapshotCallbackCreator()

                // A null snapshot exits the observer and leaves the map as it was.
                val spotAnnotations = (value ?: return@Observer).documents.map {
                    FirebaseHelper.getSpotInfoFromDB(it)
                }.filter {

                    // If the spot is still alive, a spotter can see it
                    // If the spot is not active anymore, only the creator can see and redeem coins
                    System.currentTimeMillis() / 1000 < it.timeEnds || it.hostAccount == currentUser.accountID

                }.filter {
                    // Charity spots are added separately below
                    !it.isCharity
                }

                // Charity and special spots are read as cached at this moment, which is why
                // charity spots from this snapshot are filtered out above; the result reaches the
                // map through querySnapshotCallbackCreator.
                SpotHelper.getPublicSpotAnnotationsWithPayoutStatus(spotAnnotations + charitySpots + specialSpots, viewModel.currentLocation.value, callback)

            })


            viewModel.specialSpotsQuerySnapshot.observe(lifecycleOwner, Observer { value ->

                val spotAnnotations = (value ?: return@Observer).documents.map {
                    FirebaseHelper.getSpotInfoFromDB(it)
                }.filter {

                    // If the spot is still alive, a spotter can see it
                    // If the spot is not active anymore, only the creator can see and redeem coins
                    System.currentTimeMillis() / 1000 < it.timeEnds || it.hostAccount == currentUser.accountID
                }
                // The cache is replaced, not appended to, so spots that have expired since the
                // last snapshot disappear at the next main redraw.
                specialSpots.clear()
                specialSpots.addAll(spotAnnotations)
            })

            viewModel.charityQuerySnapshot.observe(lifecycleOwner, Observer { value ->

                val spotAnnotations = (value ?: return@Observer).documents.map {
                    FirebaseHelper.getSpotInfoFromDB(it)
                }.filter {

                    // If the spot is still alive and active, a spotter can see it
                    // Otherwise only the creator can see and redeem coins
                    (System.currentTimeMillis() / 1000 < it.timeEnds && it.active) || it.hostAccount == currentUser.accountID
                }
                charitySpots.clear()
                charitySpots.addAll(spotAnnotations)
            })

            // Observing businesses
            viewModel.businessQuerySnapshot.observe(lifecycleOwner, Observer { value ->

                val callback = querySnapshotCallbackCreator2()

                // When the businessSpots preference is off, every business is filtered out, so the
                // callback empties the business cluster manager.
                val business = (value ?: return@Observer).documents.map {
                    FirebaseHelper.getBusinessFromDB(it)
                }.filter {

                    // If the setting for business is turned of then we dont add it to the businesses
                    WeNanoApp.sPrefs.businessSpots && it.isActive
                }

                // The cached list is replaced before the callback runs so that
                // toggleDisplayBusiness later sees the same items; the callback itself adds them
                // regardless of the current zoom.
                businesses.clear()
                businesses.addAll(business)

                callback(businesses)
            })

            // Observing HeatMaps
            viewModel.heatMapQuerySnapshot.observe(lifecycleOwner, Observer { value ->

                val callback = heatCallbackCreator()

                // The filter is all-or-nothing: when heatMapMode is false every heat is dropped,
                // and the !! throws if the mode has no value yet.
                val heats = (value ?: return@Observer).documents.map { FirebaseHelper.getHeatData(it) }.filter {
                    viewModel.heatMapMode.value!!
                }

                callback(heats)

            })

            // Observing the ISS

            viewModel.issDocumentSnapshot.observe(lifecycleOwner, Observer { value ->

                val issSpot = FirebaseHelper.getSpotInfoFromDB(value ?: return@Observer)

                // The device's ANDROID_ID is passed as the first argument to getSpotAnnotation.
                val android_id = Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )

                // The annotation is built asynchronously and delivered to issCallbackCreator,
                // which adds or moves the ISS marker.
                SpotHelper.getSpotAnnotation(
                    android_id,
                    issSpot,
                    false,
                    issCallbackCreator(issSpot)
                )
            })

            // ISS selected spot
            viewModel.selectedIssSpot.observe(lifecycleOwner, Observer { value ->

                value?.let {
                    // Remove the previous selected spot marker
                    val annotation = clusterItemClickListenerHelper!!.removeDrawnCircle()

                    // Readd the previous marker
                    addPreviousSpotToClusterManager(
                        annotation
                    )

                    // Show the bottom banner
                    bottomBanner.showBottomBannerForSpotAnnotation(
                        it
                    )

                    // Center the marker
                    mMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            value.coordinate,
                            getZoomLevelFromSpot(1.5 * value.spot.distancePayout)
                        )
                    )
                }

            })
            // changeClickedSpot returns the previously selected annotation, which goes back into
            // clustering, while the newly selected one is removed from the cluster; the zoom is
            // taken from 1.5 times the payout distance.
            viewModel.selectedSpot.observe(lifecycleOwner, Observer { value ->

                value?.let {

                    // Remove the previous selected spot marker from the the map
                    val annotation = clusterItemClickListenerHelper!!.changeClickedSpot(it)

                    // Readd the previous marker
                    addPreviousSpotToClusterManager(
                        annotation
                    )

                    // Cancelling previous information about the clicked iss spot
                    nanoIssHelper?.let {
                        // Clears any circle left from an ISS selection so that only one selection
                        // is ever shown.
                        it.issCircle?.remove()
                    }

                    // Show the bottom banner
                    bottomBanner.showBottomBannerForSpotAnnotation(
                        it
                    )

                    // remove the selected spot marker
                    nanoSpotsClusterManager?.removeItem(it)
                    // Re-clustering is needed so the removed marker disappears from the rendered
                    // clusters.
                    nanoSpotsClusterManager?.cluster()

                    // Center the marker
                    mMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            value.coordinate,
                            getZoomLevelFromSpot(1.5 * value.spot.distancePayout)
                        )
                    )

                }
            })
            // The banner and camera move wait for the asynchronous promotion check, so they appear
            // only after it returns; businesses always center at a fixed zoom of 15.
            viewModel.selectedBusiness.observe(lifecycleOwner, Observer { value ->

                value?.let {

                    // Cancelling previous information about the clicked iss spot
                    nanoIssHelper?.let {
                        it.issCircle?.remove()
                    }

                    // Remove the previous selected spot marker
                    val annotation = clusterItemClickListenerHelper!!.removeDrawnCircle()

                    // Readd the previous marker
                    addPreviousSpotToClusterManager(
                        annotation
                    )

                    // check if business has an active promotion

                    val firebaseHelper = FirebaseHelper()

                    // Asynchronously check if there is an active promotion
                    firebaseHelper.checkForActivePromotion(it) {

                        // will return the updated business with the promotion attached to it

                        // Show the bottom banner
                        bottomBanner.showBottomBusinessBanner(
                            it
                        )

                        // Center the marker
                        val specialLocation = LatLng(value.latitude, value.longitude)
                        // Uses the latitude and longitude of the observed business value captured
                        // by the outer lambda.
                        mMap.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                specialLocation,
                                15f
                            )
                        )
                    }
                }

            })

            // Observing the heat map mode
            viewModel.heatMapMode.observe(lifecycleOwner, Observer<Boolean> { value ->
                bottomBanner.resetBottomBannerToDefaultText()

                // Turning the mode on requests heat data for the visible bounds and redraws the
                // user's own heat zone, skipped when getUserHeat returns null; turning it off
                // removes both overlays.
                if (value) {
                    getHeatMaps()

                    // drawing the user's own heat zone
                    userHeatZone?.remove()
                    FirebaseHelper().getUserHeat { heat ->
                        if (heat != null) {
                            heatMapHelper?.addUserHeat(heat)
                        }
                    }

                } else {
                    // make the heat zone not visible
                    userHeatZone?.remove()

                    // remove the heatMapOverlay if we are not in heatmap mode
                    heatMapOverlay?.remove()

                    // remove the overlays
                    heatMapOverlay = null
                    // Nulling the provider and overlay makes the next heat result in heat map mode
                    // build a fresh overlay rather than update a removed one.
                    heatMapProvider = null
                }

            })

        }

    }

    /**
     * The currently selected spot is left out because the selection observer draws it separately,
     * and only public spots are clustered.
     */
    private fun querySnapshotCallbackCreator(): (List<SpotAnnotation>) -> Unit {
        return { spotAnnotations ->

            Log.d(tag, "We have ${spotAnnotations.size} spots to display now")

            // Removes entries equal to the selected annotation; with no selection, every
            // annotation passes through.
            val selectedSpotAnnotation = if (viewModel.selectedSpot.value != null) {
                spotAnnotations.filter {
                    it != viewModel.selectedSpot.value!!
                }
            } else {
                spotAnnotations
            }

            val publicSpotAnnotations = selectedSpotAnnotation.filter {
                it.spot.isPublic
            }

            // add all of the spot annotations to the cluster renderer
            nanoSpotsClusterManager!!.clearItems()
            nanoSpotsClusterManager!!.addItems(publicSpotAnnotations)

            // The !! throws if movingMap has no value; when the map is moving and loadAllSpots is
            // on, the items are replaced but not re-clustered, so the old rendering stays until a
            // later cluster call.
            val movingMap = viewModel.movingMap.value!!
            if (movingMap && WeNanoApp.sPrefs.loadAllSpots) {
                Log.d(tag, "not gonna draw any spots")
                // when the map is moving we are not going to load every spot,
                // only the ones in a reasonable zone
            } else {
                nanoSpotsClusterManager!!.cluster()
                Log.d(tag, "we'll draw the spots")
            }

        }
    }

    /**
     * Replaces every business item and re-clusters at once, without the zoom threshold that
     * toggleDisplayBusiness applies.
     */
    private fun querySnapshotCallbackCreator2(): (List<Business>) -> Unit {
        return { spotAnnotations ->
            Log.d(tag, "We have ${spotAnnotations.size} businesses to display now")
            businessessClusterManager!!.clearItems()
            businessessClusterManager!!.addItems(spotAnnotations)
            businessessClusterManager!!.cluster()
        }
    }

    /**
     * The zoom is read when the annotation is delivered, not when the request was made.
     */
    private fun issCallbackCreator(spot: Spot): (SpotAnnotation) -> Unit {
        return { spotAnnotation ->

            val zoom = mMap.cameraPosition.zoom

            Log.d("ISS", spot.latitude.toString())

            // Add iss spotAnnotation or refreshing
            nanoIssHelper?.addOrMoveIss(spotAnnotation, zoom, issCollection!!)
        }
    }

    /**
     * Builds a red-to-yellow heat layer; results that arrive after heat map mode is off are
     * ignored.
     */
    private fun heatCallbackCreator(): (List<Heat>) -> Unit {
        return { heats ->

            Log.d(tag, "We have ${heats.size} heatzones to display now")

            val locations = heats.map { it.location }

            // The two colors map to startPoints 0.2 and 1.0, so lower intensities are red and the
            // highest are yellow.
            val colors = intArrayOf(
                Color.rgb(255, 0, 0),
                Color.rgb(255, 225, 0)
            )

            val startPoints = floatArrayOf(0.2f, 1.0f)
            val gradient = Gradient(colors, startPoints)

            val zoom = mMap.cameraPosition.zoom
            val opacity = 1.0
            val radius = 20

            Log.d("The zoom is", zoom.toString())

            val heatMapMode = viewModel.heatMapMode.value!!

            if (heatMapMode) {

                // An empty result leaves any existing overlay unchanged instead of clearing it.
                if (!locations.isEmpty()) {

                    // if the heat map and provider exist we will update the data set
                    if (heatMapHelper != null && heatMapProvider != null && heatMapOverlay!!.isVisible) {

                        // After new data is set, the tile cache must be cleared, or the overlay
                        // keeps showing tiles rendered from the old data.
                        heatMapProvider!!.setData(locations)
                        this.heatMapOverlay!!.clearTileCache()


                    } else {

                        // if the heat map and provider don't exist then we will draw them out

                        // Create a heat map tile provider, passing it the heat locations.
                        heatMapProvider = HeatmapTileProvider.Builder()
                            .data(locations)
                            .gradient(gradient)
                            .opacity(opacity)
                            .radius(radius)
                            .build()

                        // The returned overlay is stored so later results can update it and the
                        // mode observer can remove it.
                        heatMapOverlay = mMap.addTileOverlay(
                            TileOverlayOptions().tileProvider(
                                heatMapProvider
                            )
                        )

                    }

                }
            }

        }
    }



}
