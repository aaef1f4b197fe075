/*
 * Holds the map screen's state: the selected spot, business or ISS spot, the user's location, the
 * heat-map and moving-map flags, and Firestore results for spots, businesses, special and charity
 * spots, heat-map points and one ISS document. Each fetch wraps a query in a FirebaseQueryLiveData
 * and attaches it to the matching MediatorLiveData. It copies the first snapshot into that
 * mediator and then detaches the source, so each call is a one-shot load that the UI reads through
 * the public field. Only getIss keeps its source attached. A MediatorLiveData observes its sources
 * only while it has an active observer, so results arrive only then.
 */
package com.obneren.WeNanoLight.viewmodels

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.google.android.libraries.maps.model.LatLng
import com.google.android.libraries.maps.model.LatLngBounds
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.QuerySnapshot
import com.obneren.WeNanoLight.Business
import com.obneren.WeNanoLight.Firebase.FirebaseDocumentReferenceLiveData
import com.obneren.WeNanoLight.Firebase.FirebaseQueryLiveData
import com.obneren.WeNanoLight.Models.SpotAnnotation
import com.obneren.WeNanoLight.WeNanoApp

class NanoSpotsViewModel : ViewModel() {

    private val tag = "NanoSpotsViewModel"
    /**
     * Multiplier applied to viewport longitudes before querying; at 1 the bounds pass through
     * unchanged, e.g. a southwest longitude of 12.5 stays 12.5.
     */
    private val longitudeBuffer = 1

    /**
     * Each mediator is both the public result and the host for short-lived query sources; it holds
     * no value until its first fetch emits.
     */
    val nanoSpotQuerySnapshot = MediatorLiveData<QuerySnapshot?>()
    val businessQuerySnapshot = MediatorLiveData<QuerySnapshot?>()
    val specialSpotsQuerySnapshot = MediatorLiveData<QuerySnapshot?>()
    val charityQuerySnapshot = MediatorLiveData<QuerySnapshot?>()
    val issDocumentSnapshot = MediatorLiveData<DocumentSnapshot?>()
    val heatMapQuerySnapshot = MediatorLiveData<QuerySnapshot?>()

    private val _selectedSpot = MutableLiveData<SpotAnnotation?>()
    val selectedSpot: LiveData<SpotAnnotation?> = _selectedSpot

    private val _selectedBusiness = MutableLiveData<Business?>()
    val selectedBusiness: LiveData<Business?> = _selectedBusiness

    private val _selectedIssSpot = MutableLiveData<SpotAnnotation>()
    var selectedIssSpot: LiveData<SpotAnnotation> = _selectedIssSpot

    /**
     * Routes one selection update to the LiveData chosen by the flags; with all flags false it
     * only logs. postValue hands the value to the main thread asynchronously, so observers see it
     * after this call returns. The ISS branch asserts the annotation is non-null, which
     * updateSelectedIss always satisfies.
     */
    private fun updateSelectedSpotOrBusiness(
        spotAnnotation: SpotAnnotation? = null,
        business: Business? = null,
        selectedNanoSpot: Boolean = false,
        selectedBusinessSpot: Boolean = false,
        selectedIssSpot: Boolean = false
    ) {
        if (!selectedNanoSpot && !selectedBusinessSpot && !selectedIssSpot) {
            Log.d(tag ,"that doesn't make sense")
        } else {
            if (selectedNanoSpot) {
                _selectedSpot.postValue(spotAnnotation)
            }

            if (selectedBusinessSpot) {
                _selectedBusiness.postValue(business)
            }

            if (selectedIssSpot) {
                _selectedIssSpot.postValue(spotAnnotation!!)
            }
        }
    }

    fun updateSelectedSpot(spotAnnotation: SpotAnnotation) {
        updateSelectedSpotOrBusiness(spotAnnotation = spotAnnotation, selectedNanoSpot = true)
    }

    fun removeSelectedSpot() {
        // Passes no annotation, so the default null is posted and the selected spot is cleared.
        updateSelectedSpotOrBusiness(selectedNanoSpot = true)
    }
    fun updateSelectedBusiness(business: Business) {
        updateSelectedSpotOrBusiness(business = business, selectedBusinessSpot = true)
    }

    fun updateSelectedIss(spotAnnotation: SpotAnnotation) {
        updateSelectedSpotOrBusiness(spotAnnotation = spotAnnotation, selectedIssSpot = true)
    }

    private val _currentLocation = MutableLiveData<LatLng>()
    val currentLocation: LiveData<LatLng> = _currentLocation

    /**
     * Starts at false so the non-null assertion in toggleHeatMapMode holds on the first call.
     */
    private val _heatMapMode = MutableLiveData(false)
    val heatMapMode = _heatMapMode

    fun toggleHeatMapMode(){
        // Flips the current value, e.g. false posts true.
        _heatMapMode.postValue(!heatMapMode.value!!)
    }

    private val _movingMap = MutableLiveData(false)
    val movingMap = _movingMap

    fun toggleMovingMap(enabled: Boolean){
        _movingMap.postValue(enabled)
    }

    /**
     * Chooses the spot query. With the loadAllSpots preference on, the longitude-range query runs
     * at any zoom. Otherwise it runs only above zoom 8, and fakeQuery is used at zoom 8 or less.
     * For example, zoom 9 with bounds from -10 to 20 fetches spots whose locationLongitude lies in
     * that range.
     */
    fun getQuerySnapshotLiveData(locationBoundaries: LatLngBounds, zoom: Float) {
        val db: FirebaseFirestore = WeNanoApp.db

        if(WeNanoApp.sPrefs.loadAllSpots){
            val firebaseQueryLiveData = FirebaseQueryLiveData(createQuery(db, (locationBoundaries.southwest.longitude * longitudeBuffer), (locationBoundaries.northeast.longitude * longitudeBuffer)))

            // The observer stores the first snapshot and detaches its source, so each call fetches
            // once. If a second call is made before the first emits, both sources stay attached
            // and whichever emits later overwrites the result.
            nanoSpotQuerySnapshot.addSource(firebaseQueryLiveData, object : Observer<QuerySnapshot?> {
                // The cast always succeeds because MediatorLiveData extends MutableLiveData, and
                // setting value directly is allowed because LiveData delivers onChanged on the
                // main thread.
                override fun onChanged(snapshot: QuerySnapshot?) {
                    (nanoSpotQuerySnapshot as MutableLiveData<QuerySnapshot?>).value = snapshot
                    nanoSpotQuerySnapshot.removeSource(firebaseQueryLiveData)
                }
            })
        } else {
            if (zoom > 8) {
                val firebaseQueryLiveData = FirebaseQueryLiveData(createQuery(db, (locationBoundaries.southwest.longitude * longitudeBuffer), (locationBoundaries.northeast.longitude * longitudeBuffer)))
                nanoSpotQuerySnapshot.addSource(firebaseQueryLiveData, object : Observer<QuerySnapshot?> {
                    override fun onChanged(snapshot: QuerySnapshot?) {
                        (nanoSpotQuerySnapshot as MutableLiveData<QuerySnapshot?>).value = snapshot
                        nanoSpotQuerySnapshot.removeSource(firebaseQueryLiveData)
                    }
                })
            } else {
                val firebaseQueryLiveData = FirebaseQueryLiveData(fakeQuery(db))
                nanoSpotQuerySnapshot.addSource(firebaseQueryLiveData, object : Observer<QuerySnapshot?> {
                    override fun onChanged(snapshot: QuerySnapshot?) {
                        (nanoSpotQuerySnapshot as MutableLiveData<QuerySnapshot?>).value = snapshot
                        nanoSpotQuerySnapshot.removeSource(firebaseQueryLiveData)
                    }
                })
            }
        }
    }

    /**
     * Loads, once per call, the spots that are active, public and have a distancePayout above
     * 10000.
     */
    fun getSpecialSpots() {

        val firebaseQueryLiveData = FirebaseQueryLiveData(specialQuery(WeNanoApp.db))
        this.specialSpotsQuerySnapshot.addSource(firebaseQueryLiveData, object : Observer<QuerySnapshot?> {
            override fun onChanged(snapshot: QuerySnapshot?) {
                (specialSpotsQuerySnapshot as MutableLiveData<QuerySnapshot?>).value =
                    snapshot
                specialSpotsQuerySnapshot.removeSource(firebaseQueryLiveData)
            }
        })
    }

    fun getCharitySpots() {

        val firebaseQueryLiveData = FirebaseQueryLiveData(charityQuery(WeNanoApp.db))
        this.charityQuerySnapshot.addSource(firebaseQueryLiveData, object : Observer<QuerySnapshot?> {
            override fun onChanged(snapshot: QuerySnapshot?) {
                (charityQuerySnapshot as MutableLiveData<QuerySnapshot?>).value =
                    snapshot
                charityQuerySnapshot.removeSource(firebaseQueryLiveData)
            }
        })
    }

    fun getBusinesses() {

        val firebaseQueryLiveData = FirebaseQueryLiveData(createBusinessQuery(WeNanoApp.db) )
        businessQuerySnapshot.addSource(firebaseQueryLiveData, object : Observer<QuerySnapshot?> {
            override fun onChanged(snapshot: QuerySnapshot?) {
                (businessQuerySnapshot as MutableLiveData<QuerySnapshot?>).value = snapshot
                businessQuerySnapshot.removeSource(firebaseQueryLiveData)
            }
        })
    }

    /**
     * Follows the same one-shot pattern as the spot fetch, but against the heatMap collection and
     * with no zoom check, so it always queries the viewport's longitude range.
     */
    fun getHeatmaps(locationBoundaries: LatLngBounds){
        val db = WeNanoApp.db
        val lowerLon = (locationBoundaries.southwest.longitude * longitudeBuffer)
        val greaterLon = (locationBoundaries.northeast.longitude * longitudeBuffer)

        val firebaseQueryLiveData =
            FirebaseQueryLiveData(createHeatmapQuery(db, lowerLon, greaterLon))

        heatMapQuerySnapshot.addSource(firebaseQueryLiveData, object : Observer<QuerySnapshot?> {
            override fun onChanged(snapshot: QuerySnapshot?) {
                (heatMapQuerySnapshot as MutableLiveData<QuerySnapshot?>).value =
                    snapshot
                heatMapQuerySnapshot.removeSource(firebaseQueryLiveData)
            }
        })
    }

    /**
     * Watches one fixed document in the spots collection. Every call adds a new source and none is
     * ever removed, so repeated calls leave several listeners writing the same snapshots.
     */
    fun getIss() {

        val documentReferenceLiveData = FirebaseDocumentReferenceLiveData(WeNanoApp.db.collection("spots").document("nano_3fbrey95jwskz8zax1ssc5jzbih6gxfbtw4qwsn8pssxcnq7c87nx135bwxu"))

        // The source stays attached so that ISS position updates keep arriving
        issDocumentSnapshot.addSource(documentReferenceLiveData, object : Observer<DocumentSnapshot?> {
            override fun onChanged(snapshot: DocumentSnapshot?) {
                (issDocumentSnapshot as MutableLiveData<DocumentSnapshot?>).value =
                    snapshot
            }
        })
    }

    /**
     * postValue lets location updates be reported from a background thread.
     */
    fun updateCurrentLocation(currentLocation: LatLng) {
        _currentLocation.postValue(currentLocation)
    }

    private fun specialQuery(db: FirebaseFirestore) = db.collection("spots")
        .whereEqualTo("active", true)
        .whereEqualTo("isPublic", true)
        .whereGreaterThan("distancePayout", 10000)

    /**
     * Filters only on isPublic and isCharity, so inactive charity spots are included too.
     */
    private fun charityQuery(db: FirebaseFirestore) = db.collection("spots")
        .whereEqualTo("isPublic", true)
        .whereEqualTo("isCharity", true)

    /**
     * Orders by locationLongitude and keeps documents whose value lies in the inclusive
     * startAt..endAt range. When the southwest longitude exceeds the northeast one, the viewport
     * crosses the 180° meridian, e.g. 170 to -170. In that case the whole -180..180 range is
     * queried instead of an empty one.
     */
    private fun createQuery(
        db: FirebaseFirestore, lowerLon: Double, greaterLon: Double
    ) =
        db.collection("spots")
            .whereEqualTo("active", true)
            .whereEqualTo("isPublic", true)
            .orderBy("locationLongitude")
            .startAt(if (lowerLon > greaterLon) -180.0 else lowerLon)
            .endAt(if (lowerLon > greaterLon) 180.0 else greaterLon)

    // Placeholder query used when the map is zoomed out too far to load spots by longitude
    private fun fakeQuery(db: FirebaseFirestore) =
        db.collection("spots")
            .whereEqualTo("active", true)
            .whereEqualTo("isPublic", true)
            .whereLessThanOrEqualTo("distancePayuout", 1)

    private fun createSpotGeoQuery(
        db: FirebaseFirestore,
        lesserGeoPoint: GeoPoint,
        greaterGeoPoint: GeoPoint
    ) =
        db.collection("spots")
            .whereEqualTo("active", true)
            .whereEqualTo("isPublic", true)
            .whereGreaterThan("geoPoint", lesserGeoPoint)
            .whereLessThan("geoPoint", greaterGeoPoint)

    /**
     * Businesses are filtered on isActive and isApproved, not on the active and isPublic fields
     * the spot queries use.
     */
    private fun createBusinessQuery(
        db: FirebaseFirestore
    ) =
        db.collection("business")
            .whereEqualTo("isActive", true)
            .whereEqualTo("isApproved", true)

    /**
     * Applies the same meridian rule as createQuery to the longitude field of heatMap documents;
     * e.g. bounds of -5 to 30 return points from -5 through 30 inclusive.
     */
    private fun createHeatmapQuery(db: FirebaseFirestore, lowerLon: Double, greaterLon: Double) =
        db.collection("heatMap")
            .whereEqualTo("active", true)
            .orderBy("longitude")
            .startAt(if (lowerLon > greaterLon) -180.0 else lowerLon)
            .endAt(if (lowerLon > greaterLon) 180.0 else greaterLon)
}
