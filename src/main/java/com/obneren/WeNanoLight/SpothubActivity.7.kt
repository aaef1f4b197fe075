package com.obneren.WeNanoLight

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.maps.OnMapReadyCallback
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Models.SpotAnnotation
import com.obneren.WeNanoLight.Models.SpotChat
import com.obneren.WeNanoLight.Models.SpotChatSubscription
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.Models.spotSubscriber
import com.obneren.WeNanoLight.ViewComponents.SpotmessagesList
import java.util.UUID

class SpothubActivity : AppCompatActivity(), Parcelable, OnMapReadyCallback {
    lateinit var adapter: SpotmessagesList
    val fb = FirebaseHelper()
    private val PICK_IMAGE_REQUEST = 1
    var reportedMessages: ArrayList<String> = ArrayList()
    private var medias: ArrayList<SpotMedia> = ArrayList()
    private lateinit var c: Context
    lateinit var spotAnnotation: SpotAnnotation
    private lateinit var spotChat: SpotChat
    var spotChatSubscription: SpotChatSubscription? = null

    fun checkVerification() {
        val user = UserManager.user

        if (user != null) {
            if (spotAnnotation.spot.payoutRestriction == false) {
                updatePayoutStatus()
            } else {
                if (spotAnnotation.spot.payoutContentRequirement) {
                    findViewById<TextView>(R.id.spothub_bottom_verification_btn).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.spothub_bottom_verificationtext).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.spothub_bottom_payout_btn).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.spothub_bottom_payouttext).visibility = View.INVISIBLE
                    // Verification controls replace the payout controls here; they only switch
                    // back through updatePayoutStatus once an attempt has a non-blank validation
                    // result and the payout check finishes.
                    fb.checkForVerificationRequest(spotAnnotation.spot) { verificationAttempt ->
                        val currentUser = UserManager.user
                        if (verificationAttempt != null && currentUser != null) {
                            if (verificationAttempt.pictureValidateMTurk.isNotBlank()) {
                                listenForPayoutVerifications()
                                fb.checkPayoutVerification(
                                    spotAnnotation.spot,
                                    currentUser.person
                                ) {
                                    updatePayoutStatus()
                                }
                            }
                        }
                    }
                } else {
                    // The host of the spot needs no payout verification
                    if (user.accountID == spotAnnotation.spot.hostAccount) {
                        updatePayoutStatus()
                    } else {
                        listenForPayoutVerifications()
                        fb.checkPayoutVerification(
                            spotAnnotation.spot,
                            user.person
                        ) {
                            updatePayoutStatus()
                        }
                    }
                }
            }
        }
    }

    fun updatePayoutStatus() {
        val user = UserManager.user

        if (user != null) {

            val payoutStatus =
                spotSubscriber(WeNanoApp.sPrefs.deviceID, user.accountID, user.FCMToken, true)
            findViewById<TextView>(R.id.spothub_bottom_verification_btn).visibility =
                View.INVISIBLE
            findViewById<TextView>(R.id.spothub_bottom_verificationtext).visibility =
                View.INVISIBLE
            // Payout controls are shown first and hidden again only if the ban lookup below
            // reports the user as banned.
            findViewById<TextView>(R.id.spothub_bottom_payout_btn).visibility = View.VISIBLE
            findViewById<TextView>(R.id.spothub_bottom_payouttext).visibility = View.VISIBLE
            var totalPayedOutAmount = 0.0
            if (spotAnnotation.spot.totalPayedOut > 0.0) {
                findViewById<TextView>(R.id.spothub_payedout).text =
                    "Paid out ${round(spotAnnotation.spot.totalPayedOut,2)} Nano"
            } else {
                // Sum up all payouts of the spot when no total is stored yet
                fb.getAllPayoutsForSpot(spotAnnotation.spot) { payouts ->
                    for (payout in payouts) {
                        totalPayedOutAmount += payout.amount
                    }
                    findViewById<TextView>(R.id.spothub_payedout).text =
                        "Paid out ${round(totalPayedOutAmount,2)} Nano"
                }
            }
            fb.isbanned(
                spotAnnotation.spot,
                payoutStatus
            ) { banned ->
                if (banned) {
                    findViewById<TextView>(R.id.spothub_bottom_payout_btn).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.spothub_bottom_payouttext).visibility = View.INVISIBLE
                }
            }
        }
    }

    fun isPayable(completion: (Boolean, String) -> Unit) {
        val user = UserManager.user

        if (user != null) {

            val payoutStatus = spotSubscriber(WeNanoApp.sPrefs.deviceID, user.accountID, user.FCMToken, true)
            // Every completion call returns right after, so the callback reports exactly one
            // result per lookup.
            fb.isbanned(spotAnnotation.spot, payoutStatus) { banned ->

                if (banned == false) {
                    if (spotAnnotation.spot.outOfTokens) {
                        completion(false, "Spot out of tokens")
                        return@isbanned
                    }

                    if (WeNanoApp.sPrefs.payoutWallet.isBlank()) {
                        completion(false, "Payout wallet not set")
                        return@isbanned
                    }

                } else {
                    completion(false, "You were banned from collecting payouts, contact the host")
                    return@isbanned
                }

                // Checks run in a fixed order: ban, out of tokens and payout wallet first; then an
                // unrestricted spot passes outright.
                if (spotAnnotation.spot.payoutRestriction == false) {
                    completion(true, "")
                    return@isbanned
                }

                // Without a content requirement the host passes regardless of verification
                // questions; with one, the host goes through the same checks as everyone else.
                if (spotAnnotation.spot.payoutContentRequirement == false) {
                    if (user.accountID == spotAnnotation.spot.hostAccount) {
                        completion(true, "")
                        return@isbanned
                    }
                }

                // With questions ["A", "B"] this builds "Not validated for 2 verifications:\n\n
                // A\n   B": every question but the last ends with a newline and indent.
                var verficationString = ""
                val verificationList = spotAnnotation.spot.payoutVerificationQuestions
                if (verificationList.isNotEmpty()) {
                    verficationString = "Not validated for ${verificationList.size} verifications:\n\n   "
                    for (verification in verificationList) {
                        if (verificationList.last() == verification) {
                            verficationString += verification
                        } else {
                            verficationString += "$verification\n   "
                        }
                    }
                }

                // Without a content requirement, any listed verification question fails the check;
                // the content-request lookup below runs only for spots that require content.
                if (spotAnnotation.spot.payoutContentRequirement == false) {
                    if (verficationString.isNotBlank()) {
                        completion(false, verficationString)
                        return@isbanned
                    }
                }

                // With a content requirement, the question text becomes a prefix of the final
                // message and the outcome depends only on the verification attempt.
                if (verficationString.isNotBlank()) {
                    verficationString = "$verficationString\n\n"
                }

                fb.checkForVerificationRequest(
                    spotAnnotation.spot
                ) { verificationAttempt ->

                    if (verificationAttempt != null) {
                        // A request with a blank validation result is deleted, so the user has to
                        // submit new content and request verification again.
                        if (verificationAttempt.pictureValidateMTurk.isBlank()) {
                            fb.deleteVerificationReqeust(
                                spotAnnotation.spot,
                                user.accountID
                            )
                            verficationString += "Content requirement not validated, please add a new content and verify"
                            completion(false, verficationString)
                            return@checkForVerificationRequest
                        } else {
                            // This passes even when question text was collected, which is handed
                            // back as the message.
                            completion(true, verficationString)
                            return@checkForVerificationRequest
                        }
                    } else {
                        verficationString += "Content requirement not validated, please verify content"
                        completion(false, verficationString)
                        return@checkForVerificationRequest
                    }
                }
            }
        }
    }

    fun setRightNavBar() {
        findViewById<ImageView>(R.id.spothub_notification_btn).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.spothub_randomcontent_btn).visibility = View.INVISIBLE

        // spotChat is read only while a subscription exists, so it has to be set whenever
        // spotChatSubscription is non-null or the lateinit access throws.
        if (spotChatSubscription != null) {
            if (spotChat.muted) {
                // Drawables are looked up by name at runtime; getIdentifier returns 0 when the
                // name does not exist.
                val mediaResource = c.resources.getIdentifier(
                    "mute_btn",
                    "drawable",
                    c.packageName
                )
                findViewById<ImageView>(R.id.spothub_notification_btn).setImageResource(mediaResource)
            } else {
                val mediaResource = c.resources.getIdentifier(
                    "unmute_btn",
                    "drawable",
                    c.packageName
                )
                findViewById<ImageView>(R.id.spothub_notification_btn).setImageResource(mediaResource)
            }

        } else {
            // Without a subscription the button shows the active_spot icon rather than a mute
            // state.
            val mediaResource = c.resources.getIdentifier(
                "active_spot",
                "drawable",
                c.packageName
            )
            findViewById<ImageView>(R.id.spothub_notification_btn).setImageResource(mediaResource)
        }
    }

    fun setRightNavBarGallery() {
        findViewById<ImageView>(R.id.spothub_notification_btn).visibility = View.INVISIBLE

        // The random content button only appears when there is more than one media item to choose
        // from.
        if (medias.size > 1) {
            findViewById<ImageView>(R.id.spothub_randomcontent_btn).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.spothub_randomcontent_btn).visibility = View.INVISIBLE
        }
    }

    fun reportPost(spotMessage: SpotMessage, report: String) {
        val user = UserManager.user

        if (user != null) {
            fb.addMessageReport(spotMessage,
               report,
                false)

            // The ID is recorded before the list is redrawn, so the adapter sees the report on the
            // next bind.
            reportedMessages.add(spotMessage.ID)
            findViewById<RecyclerView>(R.id.spothub_messagelist).adapter?.notifyDataSetChanged()

            // Inform the moderators of the spot about the report
            val modChatMessage = SpotMessage(
                UUID.randomUUID().toString(),
                spotAnnotation.spot.spotAccount,
                user.accountID,
                false,
                false,
                false,
                "${user.nickName} reported this post:${spotMessage.message} with the following reason: $report",
                false,
                false,
                "",
                "",
                false,
                "",
                false,
                false,
                user.accountID,
                user.nickName,
                0.0,
                "",
                "",
                "",
                System.currentTimeMillis() / 1000.0,
                false,
                false,
                true,
                "",
                "",
                "",
                ""
            )

            fb.addModchatMessage(modChatMessage)
            fb.addModchatMessageAll(modChatMessage, spotAnnotation.spot.title)
        }
    }

    fun reportContent(spotMedia: SpotMedia, report: String) {
        val user = UserManager.user

        if (user != null) {

            // Unlike reportPost, nothing is added to reportedMessages; the media type and ID fill
            // the two fields left empty there.
            findViewById<RecyclerView>(R.id.spothub_messagelist).adapter?.notifyDataSetChanged()

            // Inform the moderators of the spot about the reported media
            val modChatMessage = SpotMessage(
                UUID.randomUUID().toString(),
                spotAnnotation.spot.spotAccount,
                user.accountID,
                false,
                false,
                false,
                "${user.nickName} reported content with the following reason: $report",
                false,
                false,
                spotMedia.mediaType,
                spotMedia.ID,
                false,
                "",
                false,
                false,
                user.accountID,
                user.nickName,
                0.0,
                "",
                "",
                "",
                System.currentTimeMillis() / 1000.0,
                false,
                false,
                true,
                "",
                "",
                "",
                ""
            )

            fb.addModchatMessage(modChatMessage)
            fb.addModchatMessageAll(modChatMessage, spotAnnotation.spot.title)
        }
    }

    private fun launchGallery() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // The picked image comes back through the activity result under PICK_IMAGE_REQUEST (1).
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST)
    }
}
