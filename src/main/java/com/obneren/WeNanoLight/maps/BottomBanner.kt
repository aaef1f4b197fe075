/*
 * Fills one shared bottom-sheet view on a map screen with a default hint, a business summary, a
 * shop summary or the details of a selected spot, and sets the sheet's expansion state. Showing a
 * spot records it in selectedSpot and fills the synchronous labels first. It then starts
 * asynchronous lookups for the charity, the payout status and the account balance. Each of those
 * callbacks checks that selectedSpot is still the same annotation before it writes. The reused
 * payout button opens a business screen, or through goToSpothub a spot or charity hub, and
 * distances are shown in meters or feet depending on the reverse-geocoded country.
 */
package com.obneren.WeNanoLight.maps

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.libraries.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.obneren.WeNanoLight.Business
import com.obneren.WeNanoLight.BusinessActivity
import com.obneren.WeNanoLight.CharityhubActivity
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.RPCApiHelper
import com.obneren.WeNanoLight.LocationHelper
import com.obneren.WeNanoLight.R
import com.obneren.WeNanoLight.SpothubActivity
import com.obneren.WeNanoLight.Models.Charity
import com.obneren.WeNanoLight.Models.ServerRequest
import com.obneren.WeNanoLight.Models.Shop
import com.obneren.WeNanoLight.Models.SpotAnnotation
import com.obneren.WeNanoLight.Models.SpotChat
import com.obneren.WeNanoLight.viewmodels.NanoSpotsViewModel
import java.io.IOException
import java.math.BigDecimal
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The activity's layout must already contain R.id.bottom_banner when this is constructed, and
 * BottomSheetBehavior.from throws IllegalArgumentException unless that view sits in a
 * CoordinatorLayout with a BottomSheetBehavior attached.
 */
class BottomBanner(private var activity: Activity, private var locationHelper: LocationHelper) {

    lateinit var bottomBanner: View
    lateinit var context: Context
    /**
     * Holds the annotation most recently passed to setupBottomBannerForSpotAnnotation. goToSpothub
     * reads it at tap time, and the async callbacks compare it by identity to drop replies for a
     * spot that is no longer shown.
     */
    var selectedSpot: SpotAnnotation? = null
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    private lateinit var serverRequest: ServerRequest
    private val TAG = "BottomBanner.kt"
    lateinit var RPCHelper: RPCApiHelper
    val firebaseHelper: FirebaseHelper = FirebaseHelper()
    /**
     * Read only by resetBottomBannerToDefaultText. Because init calls that method before anyone
     * can assign this property, the first banner always shows the non-heatmap text.
     */
    var nanoSpotViewModel : NanoSpotsViewModel? = null

    init {
        // The application context backs the helpers and the intent targets, while startActivity is
        // always called on the activity itself.
        context = activity.applicationContext
        serverRequest = ServerRequest(context)
        RPCHelper = RPCApiHelper(context)
        bottomBanner = activity.findViewById(R.id.bottom_banner)
        // The View with the BottomSheetBehavior
        bottomSheetBehavior = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_banner))
        resetBottomBannerToDefaultText()
    }

    /**
     * The sheet is set to half-expanded even when setup returns early in the one-time-payout case,
     * because that return only leaves the setup method.
     */
    fun showBottomBannerForSpotAnnotation(spotAnnotation: SpotAnnotation) {
        setupBottomBannerForSpotAnnotation(spotAnnotation)
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HALF_EXPANDED
    }

    /**
     * Hides every spot detail label and the payout and promo buttons, shows the online-merchant
     * link and fully expands the sheet. The two branches differ only in the title and info texts.
     */
    fun resetBottomBannerToDefaultText() {
        val heatmapMode = nanoSpotViewModel?.heatMapMode?.value
        // Only an explicit true takes this branch; a null view model or an unset value falls
        // through to the default text.
        if(heatmapMode == true) {
            bottomBanner.findViewById<TextView>(R.id.spot_name_text_view).text = "You are now in heatmap mode"
            bottomBanner.findViewById<TextView>(R.id.basicInfoLabel).text = "Long tap to move or set your own zone to receive notifications about events close to you. Tap your zone to remove it"
            bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_EXPANDED)
            bottomBanner.findViewById<TextView>(R.id.payout_text_view).visibility = View.INVISIBLE
            bottomBanner.findViewById<Button>(R.id.map_promo_btn).visibility = View.INVISIBLE
            bottomBanner.findViewById<TextView>(R.id.nano_text_view).visibility = View.INVISIBLE
            bottomBanner.findViewById<Button>(R.id.payout_btn).visibility = View.INVISIBLE
            bottomBanner.findViewById<TextView>(R.id.distance_units).visibility = View.INVISIBLE
            bottomBanner.findViewById<TextView>(R.id.to_spot_distance).visibility = View.INVISIBLE

            bottomBanner.findViewById<TextView>(R.id.find_online_merchants).visibility = View.VISIBLE
        }else {
            bottomBanner.findViewById<TextView>(R.id.spot_name_text_view).text = activity.getString(R.string.click_any_map_icon_for_more_info)
            bottomBanner.findViewById<TextView>(R.id.basicInfoLabel).text = activity.getString(R.string.tap_and_hold_on_the_map_to_setup_a_new_spot)
            bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_EXPANDED)
            bottomBanner.findViewById<TextView>(R.id.payout_text_view).visibility = View.INVISIBLE
            bottomBanner.findViewById<Button>(R.id.map_promo_btn).visibility = View.INVISIBLE
            bottomBanner.findViewById<TextView>(R.id.nano_text_view).visibility = View.INVISIBLE
            bottomBanner.findViewById<Button>(R.id.payout_btn).visibility = View.INVISIBLE
            bottomBanner.findViewById<TextView>(R.id.distance_units).visibility = View.INVISIBLE
            bottomBanner.findViewById<TextView>(R.id.to_spot_distance).visibility = View.INVISIBLE
            bottomBanner.findViewById<TextView>(R.id.find_online_merchants).visibility = View.VISIBLE
        }
    }

    /**
     * Uses GONE rather than INVISIBLE so the hidden rows take no space. Unlike the other show
     * methods, it leaves the sheet state unchanged.
     */
    private fun showBottomBannerForShop(shop: Shop) {
        bottomBanner.findViewById<Button>(R.id.donate_btn).visibility = View.GONE
        bottomBanner.findViewById<Button>(R.id.payout_btn).visibility = View.GONE
        bottomBanner.findViewById<Button>(R.id.map_promo_btn).visibility = View.GONE
        bottomBanner.findViewById<TextView>(R.id.spot_name_text_view).text = shop.title
        bottomBanner.findViewById<TextView>(R.id.basicInfoLabel).text = shop.description
        bottomBanner.findViewById<TextView>(R.id.nano_text_view).visibility = View.GONE
        bottomBanner.findViewById<TextView>(R.id.distance_units).visibility = View.GONE
        bottomBanner.findViewById<TextView>(R.id.to_spot_distance).visibility = View.GONE
        bottomBanner.findViewById<TextView>(R.id.payout_text_view).visibility = View.GONE
        bottomBanner.visibility = View.VISIBLE
    }

    /**
     * Reuses the spot layout for a business. The payout button becomes "View Business",
     * nano_text_view becomes a "Category" header and payout_text_view holds the category value.
     */
    fun showBottomBusinessBanner(business: Business) {
        bottomBanner.findViewById<Button>(R.id.donate_btn).visibility = View.GONE
        bottomBanner.findViewById<Button>(R.id.payout_btn).visibility = View.VISIBLE
        // The promo button appears only while the business has an active promotion, and its click
        // handler reads the promotion again at tap time.
        bottomBanner.findViewById<Button>(R.id.map_promo_btn).visibility = if (business.activePromotion != null) View.VISIBLE else View.GONE

        bottomBanner.findViewById<Button>(R.id.payout_btn).text = "View Business"
        bottomBanner.findViewById<TextView>(R.id.spot_name_text_view).text = business.title
        bottomBanner.findViewById<TextView>(R.id.basicInfoLabel).text = business.shortDescription
        bottomBanner.findViewById<TextView>(R.id.nano_text_view).visibility = View.VISIBLE
        bottomBanner.findViewById<TextView>(R.id.nano_text_view).text = "Category"
        bottomBanner.findViewById<TextView>(R.id.distance_units).visibility = View.GONE
        bottomBanner.findViewById<TextView>(R.id.to_spot_distance).visibility = View.GONE
        bottomBanner.findViewById<TextView>(R.id.payout_text_view).visibility = View.VISIBLE
        bottomBanner.findViewById<TextView>(R.id.payout_text_view).text = business.category
        bottomBanner.visibility = View.VISIBLE

        bottomBanner.findViewById<TextView>(R.id.find_online_merchants).visibility = View.GONE

        bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_EXPANDED)

        // Measured once here, so the intent carries the distance at the moment the banner was
        // shown, not when it is tapped. A null distance is replaced by 10000.0.
        val distanceToBusiness = locationHelper.distanceCurToSpot(LatLng(business.latitude, business.longitude)) ?: 10000.0

        // setOnClickListener replaces any earlier listener on this shared button, so a tap opens
        // only the business or spot shown last.
        bottomBanner.findViewById<Button>(R.id.payout_btn).setOnClickListener {
            val intent = Intent(context, BusinessActivity::class.java)
            intent.putExtra("business", business)
            intent.putExtra("distance", distanceToBusiness)
            activity.startActivity(intent)
        }
        bottomBanner.findViewById<Button>(R.id.map_promo_btn).setOnClickListener {
            val currentPromotion = business.activePromotion
            if (currentPromotion != null) {
                // The user returned by getPromoUser is passed through to the popup. The cast
                // throws ClassCastException if the hosting activity is not a FragmentActivity.
                FirebaseHelper().getPromoUser(currentPromotion) {
                    PromotionPopup(activity as FragmentActivity,locationHelper).displayPromotionPopup(business, currentPromotion, it)
                }
            }
        }
    }

    /**
     * Builds the spot banner in three steps: it resets the shared widgets left over from a
     * business or charity view, fills the basic labels, then chooses one status message. The order
     * of checks is expired, no location, inactive, balance below the minimum payout, annotation
     * not payable, and finally an asynchronous payout-history check.
     */
    private fun setupBottomBannerForSpotAnnotation(shopAnnotation: SpotAnnotation) {

        // The device's ANDROID_ID is the key passed to checkIfUserHadBeenPayedOut.
        val androidID = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)

        // Set before any async call starts, so each callback can compare against it.
        selectedSpot = shopAnnotation
        val spot = shopAnnotation.spot

        //Checks if there is a pending server
        serverRequest.checkPendingServer(spot)

        bottomBanner.findViewById<Button>(R.id.donate_btn).visibility = View.GONE
        bottomBanner.findViewById<Button>(R.id.map_promo_btn).visibility = View.GONE
        bottomBanner.findViewById<TextView>(R.id.find_online_merchants).visibility = View.GONE



        // The enabled state and text are restored here because the charity and business views
        // change this button.
        bottomBanner.findViewById<Button>(R.id.payout_btn).isEnabled = true
        bottomBanner.findViewById<Button>(R.id.payout_btn).text = "Enter Spot"
        bottomBanner.findViewById<TextView>(R.id.nano_text_view).visibility = View.VISIBLE
        bottomBanner.findViewById<TextView>(R.id.distance_units).visibility = View.GONE
        bottomBanner.findViewById<TextView>(R.id.to_spot_distance).visibility = View.GONE
        bottomBanner.findViewById<TextView>(R.id.payout_text_view).visibility = View.VISIBLE

        bottomBanner.findViewById<TextView>(R.id.spot_name_text_view).text = spot.title
        bottomBanner.findViewById<TextView>(R.id.nano_text_view).text = "${spot.minPayout} Ñ"
        // This placeholder remains only in the charity path when getCharity yields null. Every
        // non-charity branch overwrites it, directly or in a callback.
        bottomBanner.findViewById<TextView>(R.id.basicInfoLabel).text = "Loading... "
        bottomBanner.visibility = View.VISIBLE


        bottomBanner.findViewById<Button>(R.id.payout_btn).setOnClickListener {
            goToSpothub()
        }


        bottomBanner.findViewById<Button>(R.id.payout_btn).visibility = View.VISIBLE

        if (shopAnnotation.spot.isCharity) {

            // Charity spots replace the title, description, button text and figures with the
            // charity's data once it loads, and they hide the distance row entirely.
            FirebaseHelper().getCharity(shopAnnotation.spot.charityID) { charity: Charity? ->
                if (selectedSpot !== shopAnnotation) return@getCharity
                if (charity != null) {
                    bottomBanner.findViewById<TextView>(R.id.spot_name_text_view).text = charity.title
                    bottomBanner.findViewById<TextView>(R.id.basicInfoLabel).text = charity.shortDescription
                    bottomBanner.findViewById<Button>(R.id.payout_btn).text = "Enter Charity"
                    // Rounds to two decimals and appends "Nano" with no space, e.g. 12.3456 shows
                    // as "12.35Nano".
                    bottomBanner.findViewById<TextView>(R.id.nano_text_view).text = "${charity.NANODonated.round(2)}" + "Nano"
                    bottomBanner.findViewById<TextView>(R.id.payout_text_view).text = "Donations"

                }
            }
            bottomBanner.findViewById<TextView>(R.id.distance_units).visibility = View.GONE
            bottomBanner.findViewById<TextView>(R.id.to_spot_distance).visibility = View.GONE

        } else {
            var metricSystem = ""
            var distanceToSpotLocal = 0L
            var rangeSpotLocal = 0L

            // Truncated to whole meters. -1 marks an unknown distance, but the no-location branch
            // below usually reports that case first.
            val distanceFromUser = locationHelper.distanceCurToSpot(shopAnnotation.coordinate)?.toLong() ?: -1L

            // isMetric performs a Geocoder lookup on the calling thread every time a spot is
            // shown.
            if (isMetric()) {
                rangeSpotLocal = spot.distancePayout
                distanceToSpotLocal = distanceFromUser

                metricSystem = "meters"

            } else {

                // Meters are converted to feet and truncated, e.g. a 100 m payout range becomes
                // 328 feet.
                rangeSpotLocal = (spot.distancePayout * 3.28084).toLong()
                distanceToSpotLocal = (distanceFromUser * 3.28084).toLong()
                metricSystem = "feet"

            }


            // timeEnds is compared in seconds, hence the division of the millisecond clock by
            // 1000.
            if (spot.timeEnds < (System.currentTimeMillis() / 1000)) {
                // Spot expired
                bottomBanner.findViewById<TextView>(R.id.distance_units).text = "Status"
                bottomBanner.findViewById<TextView>(R.id.basicInfoLabel).text = "This Spot has expired, if you are the owner of this spot you can extend it or get a refund by going to spotinfo and edit spot"

                bottomBanner.findViewById<TextView>(R.id.to_spot_distance).text = "Ended"
            } else {
                if (locationHelper.currentLocation == null) {
                    bottomBanner.findViewById<TextView>(R.id.basicInfoLabel).text = "it appears you are not sharing your location, payout not possible. Please turn on location sharing in your settings"
                    bottomBanner.findViewById<TextView>(R.id.distance_units).text = "Error"
                    bottomBanner.findViewById<TextView>(R.id.to_spot_distance).text = "No Location"
                } else if (!spot.active) {
                    bottomBanner.findViewById<TextView>(R.id.basicInfoLabel).text = "Your spot is not active, you need to pay in the initial amount, ${spot.initialAmount} Nano, to activate it"
                    bottomBanner.findViewById<TextView>(R.id.distance_units).text = "Balance"
                    bottomBanner.findViewById<TextView>(R.id.to_spot_distance).text = "${spot.remainingAmount}"
                } else if (spot.remainingAmount < spot.minPayout) {
                    bottomBanner.findViewById<TextView>(R.id.basicInfoLabel).text = "The balance of this spot is too low for a payout"
                    bottomBanner.findViewById<TextView>(R.id.distance_units).text = "Balance"
                    bottomBanner.findViewById<TextView>(R.id.to_spot_distance).text = "${spot.remainingAmount}"
                }
                else if (selectedSpot != null && selectedSpot?.payable == false) {

                        bottomBanner.findViewById<TextView>(R.id.distance_units).text = "Next payout"
                    // A gap below one day is treated as a one-time payout, and the return skips
                    // every later step of setup.
                    if (spot.daysBetweenPayout < 1) {
                        bottomBanner.findViewById<TextView>(R.id.basicInfoLabel).text = "This Spot pays out one time only, and you already have a payout from it"
                        bottomBanner.findViewById<TextView>(R.id.to_spot_distance).text = "Never"
                        return

                    }

                    bottomBanner.findViewById<TextView>(R.id.basicInfoLabel).text = "Minimum ${spot.daysBetweenPayout.roundToInt()} days between every payout, come back later"
                    // paymentWait is in seconds. For example, 5400 gives 1.5 and rounds to "2
                    // hour(s)", while 172800 gives 48 hours and is shown as "2 day(s)".
                    if (selectedSpot!!.paymentWait / 3600 < 24) {
                        bottomBanner.findViewById<TextView>(R.id.to_spot_distance).text =
                            "${(selectedSpot!!.paymentWait / 3600).roundToInt()} hour(s)"
                    } else {

                        bottomBanner.findViewById<TextView>(R.id.to_spot_distance).text =
                            "${(selectedSpot!!.paymentWait / 3600 / 24).roundToInt()} day(s)"
                    }

                }
                else {
                    // The answer arrives asynchronously, so the labels set here can overwrite
                    // whatever the user saw first. A reply that arrives after another spot has
                    // been selected is ignored.
                    firebaseHelper.checkIfUserHadBeenPayedOut(androidID, spot) { hadBeenPaid: Boolean, paymentStatus: String, timeLeftBeforePayable: Double ->
                        if (selectedSpot !== shopAnnotation) return@checkIfUserHadBeenPayedOut

                        // When the callback's first flag is false, the wait message is built from
                        // timeLeftBeforePayable in seconds. When it is true, the distance row and
                        // the range check follow.
                        if (!hadBeenPaid) {
                            bottomBanner.findViewById<TextView>(R.id.distance_units).text = "Next payout"
                            if (spot.daysBetweenPayout < 1) {
                                bottomBanner.findViewById<TextView>(R.id.basicInfoLabel).text = "This Spot pays out one time only, and you already have a payout from it"
                                bottomBanner.findViewById<TextView>(R.id.to_spot_distance).text = "Never"
                                return@checkIfUserHadBeenPayedOut
                            }
                            bottomBanner.findViewById<TextView>(R.id.basicInfoLabel).text = "Minimum ${spot.daysBetweenPayout.roundToInt()} days between every payout, come back later"
                            if (timeLeftBeforePayable / 3600 < 24) {

                                bottomBanner.findViewById<TextView>(R.id.to_spot_distance).text = "${(timeLeftBeforePayable / 3600).roundToInt()} hour(s)"
                            } else {
                                bottomBanner.findViewById<TextView>(R.id.to_spot_distance).text =
                                    "${(timeLeftBeforePayable / 3600 / 24).roundToInt()} day(s)"
                            }

                        } else {

                            // The interpolated number contains no % sign, so format returns the
                            // same digits, e.g. "250".
                            bottomBanner.findViewById<TextView>(R.id.to_spot_distance).text =
                                String.format("$distanceToSpotLocal")

                            bottomBanner.findViewById<TextView>(R.id.distance_units).text = "$metricSystem away"

                            // Compares raw meters with the spot's range in meters. The feet
                            // conversion therefore affects only the displayed text, never who
                            // qualifies.
                            if (distanceFromUser < spot.distancePayout) {

                                // The balance is fetched live from the spot's account rather than
                                // taken from the cached remainingAmount, so it can still report
                                // too low after the earlier check passed.
                                RPCHelper.accountInfo(selectedSpot!!.spot.spotAccount) {
                                    if (selectedSpot !== shopAnnotation) return@accountInfo
                                    // A null reply or a non-empty error string counts as a zero
                                    // balance, which always leads to the too-low message.
                                    val balance = if (it == null) {
                                        BigDecimal(0)
                                    } else if (it.error != "") {
                                        BigDecimal(0)
                                    } else {
                                        val balance = it.balance
                                        // The reply's balance string is scaled down by 10^30, e.g.
                                        // 2.5 × 10^30 becomes 2.5.
                                        BigDecimal(balance).movePointLeft(30)
                                    }

                                    // Compared as a Double against minPayout. For example, 0.05
                                    // against a minimum of 0.1 shows "Balance" with 0.05.
                                    if (balance.toDouble() < spot.minPayout) {
                                        Log.d("balanceNano", "Is too low")

                                        bottomBanner.findViewById<TextView>(R.id.basicInfoLabel).text = "The balance of this spot is too low for a payout"
                                        bottomBanner.findViewById<TextView>(R.id.distance_units).text = "Balance"
                                        bottomBanner.findViewById<TextView>(R.id.to_spot_distance).text = "${balance.toDouble()}"

                                    } else {
                                        Log.d("balanceNano", "Is ok")
                                        // rangeSpotLocal is already in the chosen unit. Passing
                                        // its digits as the format string just returns them.
                                        bottomBanner.findViewById<TextView>(R.id.basicInfoLabel).text = "You are within ${String.format(Locale.US, rangeSpotLocal.toString())} $metricSystem from this spot and qualified for a payout"
                                    }

                                }


                            } else {
                                bottomBanner.findViewById<TextView>(R.id.basicInfoLabel).text = "You need to be within ${String.format(Locale.US, rangeSpotLocal.toString())} $metricSystem to receive a payout"
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true by default. Only a first geocoded address with country code US or GB switches
     * to feet, while no location, no addresses or an IOException all keep meters.
     */
    private fun isMetric() : Boolean {
        var isMeter = true
        locationHelper.currentLocation?.let {

            val geoCoder = Geocoder(context, Locale.getDefault())
            try {
                val addresses: List<Address> = geoCoder.getFromLocation(it.latitude, it.longitude, 1)
                if (addresses.isNotEmpty()) {
                    val address: Address = addresses[0]
                    val countryCode = address.countryCode
                    if(countryCode == "US" || countryCode == "GB"){
                        isMeter = false
                    }

                }
            } catch (e: IOException) {
                // Country unknown, stay with meters
            }
        }
        return isMeter
    }



    /**
     * Reads selectedSpot at tap time and does nothing if it is null. The spot's subscription is
     * fetched first, so its muted flag can seed the SpotChat, with false when there is no
     * subscription.
     */
    private fun goToSpothub() {

        val spotAnnotation = selectedSpot
        if(spotAnnotation != null) {
            firebaseHelper.getSubscribedSpot(spotAnnotation.spot.spotAccount) {
                Log.d("GetUnsubbedSpot", "$it")
                val spotChat =
                    SpotChat(spotAnnotation.spot, null, 0.0, if (it == null) false else it.muted)
                if (spotAnnotation.spot.isCharity) {

                    Log.d("Getcharity", "getcgar1")
                    firebaseHelper.getCharity(spotAnnotation.spot.charityID) { charity: Charity? ->
                        Log.d("Getcharity", "getcgar2")
                        // A null charity starts no activity, so the tap has no visible effect.
                        if (charity != null) { // Pass charity to next activity
                            val intent = Intent(context, CharityhubActivity::class.java)
                            intent.putExtra("spotAnnotation", spotAnnotation)
                            intent.putExtra("spotChat", spotChat)
                            intent.putExtra("charity", charity)
                            // The subscription object is passed as is and may be null.
                            intent.putExtra("spotChatSubscription", it)

                            activity.startActivity(intent)
                        }
                    }
                } else {
                    // Non-charity spots open the spot hub at once, with the same annotation, chat
                    // and subscription extras.
                    val intent = Intent(context, SpothubActivity::class.java)
                    intent.putExtra("spotAnnotation", spotAnnotation)
                    intent.putExtra("spotChat", spotChat)
                    intent.putExtra("spotChatSubscription", it)
                    activity.startActivity(intent)
                }
            }
        }
    }

    /**
     * Builds 10^decimals by repeated multiplication and rounds with rint, which rounds halves to
     * even. For example, 12.3456 becomes 1234.56, then 1235, then 12.35, while 0.125 gives exactly
     * 12.5, which rounds to 12, giving 0.12.
     */
    private fun Double.round(decimals: Int): Double
    {
        var multiplier = 1.0
        for(i in 0 until decimals)
        {
            multiplier *= 10
        }
        return Math.rint(this * multiplier) / multiplier
    }


}
