/*
 * Refreshes the promotion popup from the current promotion, the user's promotion record and the
 * distance to the business. It writes the sign-up and sold counts, switches the action button off,
 * then takes one of three paths: the promotion is over (end time passed or sold out), every item
 * has been signed up for, or it is still open. Each path sets the button state and text and the
 * status texts, and stores the user's state in the shared userStatus holder. A user whose product
 * was delivered also gets a QR code drawn as a bitmap.
 */
package com.obneren.WeNanoLight.maps

import android.graphics.Bitmap
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.libraries.maps.model.LatLng
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.obneren.WeNanoLight.Business
import com.obneren.WeNanoLight.R
import com.obneren.WeNanoLight.Models.Promotion
import com.obneren.WeNanoLight.Models.PromotionUser
import com.obneren.WeNanoLight.Models.UserManager
import kotlin.jvm.internal.Ref

/**
 * The three Ref holders are shared mutable boxes. Reading .element gets the current promotion and
 * user record, and a write to userStatus.element is seen by every holder of the same Ref.
 * promoUser.element is null when the user has no record for this promotion.
 */
class PromotionStyleUpdater(
    private val popup: PromotionPopup,
    private val business: Business,
    private val view: View,
    private val promotion: Ref.ObjectRef<Promotion>,
    private val userStatus: Ref.ObjectRef<UserPromoStatus>,
    private val promoUser: Ref.ObjectRef<PromotionUser>
) : () -> Unit {
    override fun invoke(): Unit {
        // An unknown distance becomes 10000.0, which is above both thresholds used below (250 and
        // 1000), so the user is then treated as too far away.
        var distance = popup.locationHelper.distanceCurToSpot(LatLng(business.latitude, business.longitude)) ?: 10000.0

        // Counts are shown out of the item count; for example, 3 sign-ups for 10 items shows
        // "3/10".
        this.view.findViewById<TextView>(R.id.promoinfo_signups_value).text = promotion.element.signUps.toString() + "/" + promotion.element.itemCount.toString()
        this.view.findViewById<TextView>(R.id.promoinfo_sold_value).text = promotion.element.sold.toString() + "/" + promotion.element.itemCount.toString()

        // The default is off. Each path switches the button back on where an action is open, so a
        // path that sets nothing leaves it disabled.
        this.view.findViewById<Button>(R.id.promo_action_btn).isEnabled = false

        // Whole seconds since the epoch are compared with timeEnds. Reaching itemCount in sold
        // ends the promotion even before its end time.
        if ((System.currentTimeMillis() / 1000) > promotion.element.timeEnds || promotion.element.sold >= promotion.element.itemCount){
            this.view.findViewById<Button>(R.id.promo_action_btn).isEnabled = false
            this.view.findViewById<TextView>(R.id.promoinfo_timeinfo).text = "This promotion has ended, come back for the next promotion!"
            // NA is the starting state on this path; it stays only when the user has no record, or
            // has neither bought in nor received the product.
            userStatus.element = UserPromoStatus.NA
            if(promoUser.element != null) {
                if (promoUser.element!!.confirmedDelivered) {
                    // Without a logged-in user the method returns here, leaving the QR, the name
                    // and the button as they were (button off, status NA).
                    val user = UserManager.user ?: return
                    // The QR encodes the fixed prefix followed by the account ID; for example,
                    // account "abc" gives "wenanopromo:abc".
                    val QRCODE = "wenanopromo:" + user.accountID

                    val WIDTH = 400
                    val HEIGHT = 400

                    val qrCodeWriter = QRCodeWriter()
                    // ZXing returns a BitMatrix in which true marks a dark module. The bitmap
                    // below is sized from the matrix, not from WIDTH and HEIGHT.
                    val bitMatrix = qrCodeWriter.encode(QRCODE, BarcodeFormat.QR_CODE, WIDTH, HEIGHT)

                    // -1 is the ARGB int for opaque white (0xFFFFFFFF), used for unset modules.
                    val colorWhite = -1
                    val qrColor = ContextCompat.getColor(this.view.context, R.color.LT_buttonTextOnlyGreen)

                    val matrixWidth  = bitMatrix.width
                    val matrixHeight = bitMatrix.height
                    // RGB_565 has no alpha channel, which is enough for a two-colour image.
                    val bmp = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.RGB_565)

                    for (x in 0 until  matrixWidth) {
                        for (y in 0 until matrixHeight) {
                            // Each set module gets the green theme colour and each unset module
                            // gets white, one pixel at a time.
                            bmp.setPixel(x, y, if (bitMatrix.get(x, y)) qrColor else colorWhite)
                        }
                    }
                    this.view.findViewById<ImageView>(R.id.promoinfo_qrcode).setImageBitmap(bmp)
                    this.view.findViewById<TextView>(R.id.promoinfo_username).text = user.nickName

                    this.view.findViewById<TextView>(R.id.promoinfo_userstatus).text =
                        "You have gotten your product, thanks for participating in this promotion, come back at the next one!"
                    this.view.findViewById<Button>(R.id.promo_action_btn).isEnabled = true
                    this.view.findViewById<Button>(R.id.promo_action_btn).text = "Back To Map"
                    // The status becomes Delivered only after the QR, the name and the button are
                    // set.
                    userStatus.element = UserPromoStatus.Delivered
                } else if (promoUser.element!!.boughtIn) {
                    // Bought in but not yet delivered: the button offers to display the QR.
                    userStatus.element = UserPromoStatus.BoughtIn
                    this.view.findViewById<Button>(R.id.promo_action_btn).isEnabled = true
                    this.view.findViewById<Button>(R.id.promo_action_btn).text = "Display QR!"
                    this.view.findViewById<TextView>(R.id.promoinfo_userstatus).text = "You have bought in, display image and show the business the QR to get your product!"
                }
            }
        }
        else if (promotion.element.signUps >= promotion.element.itemCount){
            // Reached when the promotion is neither over nor sold out, but sign-ups have filled
            // every item. A user who has a record goes through the same delivered, bought-in and
            // signed-up states as on the open path; a user without one waits.
            if(promoUser.element != null){
                if (promoUser.element!!.confirmedDelivered){
                    val user = UserManager.user ?: return
                    val QRCODE = "wenanopromo:" + user.accountID

                    val WIDTH = 400
                    val HEIGHT = 400

                    val qrCodeWriter = QRCodeWriter()
                    val bitMatrix = qrCodeWriter.encode(QRCODE, BarcodeFormat.QR_CODE, WIDTH, HEIGHT)

                    val colorWhite = -1
                    val qrColor = ContextCompat.getColor(this.view.context, R.color.LT_buttonTextOnlyGreen)

                    val matrixWidth  = bitMatrix.width
                    val matrixHeight = bitMatrix.height
                    val bmp = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.RGB_565)

                    for (x in 0 until  matrixWidth) {
                        for (y in 0 until matrixHeight) {
                            bmp.setPixel(x, y, if (bitMatrix.get(x, y)) qrColor else colorWhite)
                        }
                    }
                    this.view.findViewById<ImageView>(R.id.promoinfo_qrcode).setImageBitmap(bmp)
                    this.view.findViewById<TextView>(R.id.promoinfo_username).text = user.nickName

                    this.view.findViewById<TextView>(R.id.promoinfo_userstatus).text =
                        "You have gotten your product, thanks for participating in this promotion, come back at the next one!"
                    this.view.findViewById<Button>(R.id.promo_action_btn).isEnabled = true
                    this.view.findViewById<Button>(R.id.promo_action_btn).text = "Back To Map"
                    userStatus.element = UserPromoStatus.Delivered
                }
                else if (promoUser.element!!.boughtIn) {
                    userStatus.element = UserPromoStatus.BoughtIn
                    this.view.findViewById<Button>(R.id.promo_action_btn).isEnabled = true
                    this.view.findViewById<Button>(R.id.promo_action_btn).text = "Display QR!"
                    this.view.findViewById<TextView>(R.id.promoinfo_userstatus).text = "You have bought in, display image and show the business the QR to get your product!"
                }
                else{
                    // Signed up but not bought in: the button offers the buy-in, and the texts
                    // below depend on how long ago the sign-up was and on the distance.
                    userStatus.element = UserPromoStatus.SignedUp
                    this.view.findViewById<Button>(R.id.promo_action_btn).isEnabled = true
                    this.view.findViewById<Button>(R.id.promo_action_btn).text = "Buy In!"
                    // This is in seconds, matching the clock value it is subtracted from; a
                    // sign-up 300 s ago gives 300.
                    var secondsSinceSignupStart = (System.currentTimeMillis() / 1000) - promoUser.element!!.timeSignedUp
                    // The age is clamped to at least 1, so a sign-up time ahead of the device
                    // clock never gives a zero or negative age.
                    if(secondsSinceSignupStart < 1.0){
                        secondsSinceSignupStart = 1.0
                    }
                    // A signup has to be followed by a buy-in within 900 seconds
                    val secondsLeft = 900.0 - secondsSinceSignupStart
                    // From 900 s on, the sign-up counts as lapsed: the button offers a fresh
                    // sign-up while userStatus stays SignedUp. Below that, 300 s since sign-up
                    // leaves 600 s, which is formatted for the text.
                    if (secondsSinceSignupStart >= 900.0){
                        this.view.findViewById<TextView>(R.id.promoinfo_userstatus).text = "It has been more than 15 minutes since you signed up, but you can sign up again in 10 minutes"
                        this.view.findViewById<Button>(R.id.promo_action_btn).isEnabled = true
                        this.view.findViewById<Button>(R.id.promo_action_btn).text = "Sign Up!"
                        userStatus.element = UserPromoStatus.SignedUp
                    }
                    else{
                        // convertFromDuration formats the remaining seconds, and its result is
                        // turned into text with toString.
                        var reformatTimeLeft = popup.commonHelper.convertFromDuration(secondsLeft).toString()
                        // Buying in needs a distance of at most 250, closer than the 1000 allowed
                        // for signing up. Farther away, the button goes off and the status is
                        // TooFarAway.
                        if (distance > 250){
                            userStatus.element = UserPromoStatus.TooFarAway
                            this.view.findViewById<Button>(R.id.promo_action_btn).isEnabled = false
                            if (secondsLeft > 900.0   ) {
                                this.view.findViewById<TextView>(R.id.promoinfo_userstatus).text =
                                    "You have signed up but you need to get to the business to buy in, you still have 15 minutes before you signup expires"
                            }
                            else {
                                this.view.findViewById<TextView>(R.id.promoinfo_userstatus).text =
                                    "You have signed up but you need to get to the business to buy in, you still have " + reformatTimeLeft + " before you signup expires"
                            }
                        }
                        else{
                            if (secondsLeft > 900.0   ) {
                                this.view.findViewById<TextView>(R.id.promoinfo_userstatus).text = "You are signed up, buy in within the next 15 minutes to secure your promotion product!"
                            }
                            else {
                                this.view.findViewById<TextView>(R.id.promoinfo_userstatus).text = "You are signed up, buy in within the next " + reformatTimeLeft + " to secure your promotion product!"
                            }
                        }
                    }

                }
            }
            else{
                // No record while all items are taken: the button is switched on but its text is
                // not changed here, the status becomes Pending, and only the time info is written.
                this.view.findViewById<Button>(R.id.promo_action_btn).isEnabled = true
                this.view.findViewById<TextView>(R.id.promoinfo_timeinfo).text = "This promo is still running, but at the moment all products has been signed up for. Check back later to see if a product has become available"
                userStatus.element = UserPromoStatus.Pending
            }

        }
        else{
            // Seconds left until the end; for example, timeEnds 5000 with the clock at 1400 gives
            // 3600.
            var secondsLeft = promotion.element.timeEnds - (System.currentTimeMillis() / 1000 )

            var reformatTimeLeft = popup.commonHelper.convertFromDuration(secondsLeft.toDouble()).toString()
            this.view.findViewById<TextView>(R.id.promoinfo_timeinfo).text = "The promotion is currently active and ends in " + reformatTimeLeft + " or until all campaign products are sold"

            if (promoUser.element == null) {
                // Signing up requires a distance of at most 1000; above that the button stays off
                // and the status is TooFarAway.
                if (distance > 1000) {
                    userStatus.element = UserPromoStatus.TooFarAway
                    this.view.findViewById<TextView>(R.id.promoinfo_userstatus).text =
                        "You are too far away to sign up for this promotion, please move closer to the business"
                    this.view.findViewById<Button>(R.id.promo_action_btn).isEnabled = false
                } else {
                    // Within range and without a record, the user is offered "Sign Up!" with a
                    // note about the buy-in window.
                    userStatus.element = UserPromoStatus.NotSignedUp
                    this.view.findViewById<Button>(R.id.promo_action_btn).isEnabled = true
                    this.view.findViewById<Button>(R.id.promo_action_btn).text = "Sign Up!"
                    this.view.findViewById<TextView>(R.id.promoinfo_userstatus).text =
                        "You have not signed up for this promotion yet, after you sign up you have 15 minutes to  buy the product, or you loose your ticket to this promotion"
                }
            } else {
                if (promoUser.element!!.confirmedDelivered) {
                    // Unlike the other two paths, Delivered is set before the user lookup. A
                    // missing user therefore still leaves Delivered, but returns without drawing
                    // the QR or changing the button.
                    userStatus.element = UserPromoStatus.Delivered
                    val user = UserManager.user ?: return
                    val QRCODE = "wenanopromo:" + user.accountID

                    val WIDTH = 400
                    val HEIGHT = 400

                    val qrCodeWriter = QRCodeWriter()
                    val bitMatrix = qrCodeWriter.encode(QRCODE, BarcodeFormat.QR_CODE, WIDTH, HEIGHT)

                    val colorWhite = -1
                    val qrColor = ContextCompat.getColor(this.view.context, R.color.LT_buttonTextOnlyGreen)

                    val matrixWidth  = bitMatrix.width
                    val matrixHeight = bitMatrix.height
                    val bmp = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.RGB_565)

                    for (x in 0 until  matrixWidth) {
                        for (y in 0 until matrixHeight) {
                            bmp.setPixel(x, y, if (bitMatrix.get(x, y)) qrColor else colorWhite)
                        }
                    }
                    this.view.findViewById<ImageView>(R.id.promoinfo_qrcode).setImageBitmap(bmp)
                    this.view.findViewById<TextView>(R.id.promoinfo_username).text = user.nickName

                    this.view.findViewById<Button>(R.id.promo_action_btn).isEnabled = true
                    this.view.findViewById<Button>(R.id.promo_action_btn).text = "Back To Map"
                    this.view.findViewById<TextView>(R.id.promoinfo_userstatus).text = "You have gotten your product, thanks for participating in this promotion, come back at the next one!"
                }
                else if (promoUser.element!!.boughtIn) {
                    // Bought in on an open promotion: the button offers to display the QR, as on
                    // the other paths.
                    userStatus.element = UserPromoStatus.BoughtIn
                    this.view.findViewById<Button>(R.id.promo_action_btn).isEnabled = true
                    this.view.findViewById<Button>(R.id.promo_action_btn).text = "Display QR!"
                    this.view.findViewById<TextView>(R.id.promoinfo_userstatus).text = "You have bought in, display image and show the business the QR to get your product!"
                }
                else {
                    // Signed up but not bought in on an open promotion: the same 900 s window and
                    // the same 250 distance rule apply as on the full-sign-ups path.
                    userStatus.element = UserPromoStatus.SignedUp
                    this.view.findViewById<Button>(R.id.promo_action_btn).isEnabled = true
                    this.view.findViewById<Button>(R.id.promo_action_btn).text = "Buy In!"
                    var secondsSinceSignupStart =
                        (System.currentTimeMillis() / 1000) - promoUser.element!!.timeSignedUp
                    // The clamp keeps the age at 1 s or more when the stored sign-up time is ahead
                    // of the device clock.
                    if (secondsSinceSignupStart < 1.0 ){
                        secondsSinceSignupStart = 1.0
                    }
                    // A signup has to be followed by a buy-in within 900 seconds
                    val secondsLeft = 900.0 - secondsSinceSignupStart
                    // A sign-up 900 s old or more offers a new sign-up, while the status stays
                    // SignedUp.
                    if (secondsSinceSignupStart >= 900.0) {
                        this.view.findViewById<TextView>(R.id.promoinfo_userstatus).text =
                            "It has been more than 15 minutes since you signed up, but you can sign up again in 10 minutes"
                        this.view.findViewById<Button>(R.id.promo_action_btn).isEnabled = true
                        this.view.findViewById<Button>(R.id.promo_action_btn).text = "Sign Up!"
                        userStatus.element = UserPromoStatus.SignedUp
                    } else {
                        var reformatTimeLeft = popup.commonHelper.convertFromDuration(secondsLeft).toString()
                        // Beyond 250 the button turns off and the status becomes TooFarAway, even
                        // though the user has signed up.
                        if (distance > 250) {
                            userStatus.element = UserPromoStatus.TooFarAway
                            this.view.findViewById<Button>(R.id.promo_action_btn).isEnabled = false
                            if (secondsLeft > 900.0   ) {
                                this.view.findViewById<TextView>(R.id.promoinfo_userstatus).text =
                                    "You have signed up but you need to get to the business to buy in, you still have 15 minutes before you signup expires"
                            }
                            else{
                                this.view.findViewById<TextView>(R.id.promoinfo_userstatus).text =
                                    "You have signed up but you need to get to the business to buy in, you still have " + reformatTimeLeft + " before you signup expires"
                            }
                        }
                        else{
                            if (secondsLeft > 900.0   ) {
                                this.view.findViewById<TextView>(R.id.promoinfo_userstatus).text = "You are signed up, buy in within the next 15 minutes to secure your promotion product!"
                            }
                            else {
                                this.view.findViewById<TextView>(R.id.promoinfo_userstatus).text = "You are signed up, buy in within the next " + reformatTimeLeft + " to secure your promotion product!"
                            }
                        }
                    }

                }
            }
        }
    }
}
