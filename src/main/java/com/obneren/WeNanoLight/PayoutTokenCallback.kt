/*
 * Receives the result of a token request. When a token is present, it sends a payout request to
 * the server with the spot's account data, the user's position and the collected location points.
 * Every path clears activity.payoutInProgress, but only the missing-token path re-enables the
 * payout button. A successful payout is recorded as a transaction and a spot message. It also
 * calls toggleSubscription when no spot chat subscription is held.
 */
package com.obneren.WeNanoLight

import android.widget.TextView
import android.widget.Toast

import com.google.android.libraries.maps.model.LatLng
import com.obneren.WeNanoLight.Models.ServerRequest
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotAnnotation
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.Transaction
import com.obneren.WeNanoLight.Models.User

import java.util.ArrayList
import java.util.UUID

import kotlin.jvm.internal.Ref

class PayoutTokenCallback(val activity: SpothubActivity, val spot: Spot, val user: User, val userLocation: Ref.ObjectRef<*>, val locationData: ArrayList<LatLng>,val currentSpot: SpotAnnotation): (String?, String?) -> Unit {

    override fun invoke(token: String?, error: String?) {
        // A null token means the token request failed, and error then carries the reason shown in
        // the toast.
        val actualToken = token


        if(actualToken == null){
            Toast.makeText(activity, "Error: " + error, Toast.LENGTH_LONG).show()
            val infoLabel = activity.findViewById<TextView>(R.id.spothub_infolabel)
            infoLabel.setText("Payout failed, please try again later")
            activity.payoutInProgress = false
            activity.findViewById<TextView>(R.id.spothub_bottom_payout_btn).isEnabled = true
            activity.checkVerification()
        } else {

            // userLocation holds an untyped reference, so its element is cast to LatLng to read
            // latitude and longitude.
            activity.serverRequest.payout(spot.spotAccount, user.accountID, spot.minPayout, spot.encryptedSeed, spot.iv, (userLocation.element as LatLng).latitude,(userLocation.element as LatLng).longitude, locationData, actualToken){
                response: ServerRequest.PayoutResponse? ->
                activity.checkVerification()
                if(response != null){
                    if(!response.payedOut){
                        activity.payoutInProgress = false
                        // fallback marks a failure that moderators can still settle; the popup
                        // text depends on whether a verification request for this spot already
                        // exists.
                        if(response.fallback){
                            activity.fb.checkForVerificationRequest(activity.spotAnnotation.spot){
                                if(it){
                                    activity.showAlertPopup("Request Pending", "We are not able to verify your device or location, but you already have a payout and verification request pending, wait for the moderators to approve or deny it it", "", "Close")
                                } else
                                    activity.showAlertPopup("Fallback verification", "We are not able to verify your device or location. We do offer a fallback verification where you can upload a picture or video as proof of location, and the moderators of the Spot can choose to either accept or deny it", "FallBack", "Continue")
                            }

                        } else {
                            activity.standardPopup("Payout Failed", "Payout failed with error: " + response.error, "Close")

                        }
                    } else {
                        // The transaction runs from the spot account to the user, carries the
                        // server's hash, and is timed in epoch seconds.
                        val newTransaction = Transaction(currentSpot.spot.spotAccount, response.hash,false, true,currentSpot.spot.spotAccount, user.accountID, currentSpot.spot.title + " spot", user.person.nickName, spot.minPayout, "Tell your friends!",(System.currentTimeMillis()/1000.0), "", "send", "spot", false)
                        activity.payoutInProgress = false
                        activity.fb.addTransactionToDB(newTransaction)
                        // A random UUID gives each payout message its own ID.
                        val chatID = UUID.randomUUID().toString()
                        val msg = SpotMessage(chatID, currentSpot.spot.spotAccount, user.accountID, false, false, true, "", true, false, "", "",false, "", false, false, currentSpot.spot.spotAccount, currentSpot.spot.title, spot.minPayout, response.hash, user.accountID, user.nickName, System.currentTimeMillis()/1000.0, false, false,false,"asset", "activeSpot", "", "")
                        activity.fb.addSpotMessage(msg)
                        // The same message is written twice, once alone and once with the spot
                        // title.
                        activity.fb.addSpotMessageAll(msg, activity.spotAnnotation.spot.title)
                        // toggleSubscription is called only when no subscription is held, so an
                        // existing one is not switched off.
                        if(activity.spotChatSubscription == null){
                            activity.toggleSubscription()

                        }
                    }

                } else {
                    activity.standardPopup("Payout Failed", "No response from server, please try again later", "Close")
                    activity.payoutInProgress = false

                }
            }
        }
    }



}
