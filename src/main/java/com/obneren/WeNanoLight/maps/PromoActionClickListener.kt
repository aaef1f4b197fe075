/*
 * Handles taps on the promotion popup's action button by switching on the user's current promotion
 * status and starting the matching server request. The status, promotion and promo user are held
 * in shared Ref.ObjectRef holders, so changes made here are seen by other holders of the same
 * refs, and the reverse. Server and Firebase calls answer asynchronously: their callbacks write
 * the refs, set the button and status text, or call updateStyle to redraw. In the BoughtIn case a
 * new click listener is put on promo_action_btn, so later taps on that button first confirm
 * delivery and then only dismiss.
 */
package com.obneren.WeNanoLight.maps

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.libraries.maps.model.LatLng
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.obneren.WeNanoLight.Business
import com.obneren.WeNanoLight.Models.Promotion
import com.obneren.WeNanoLight.Models.PromotionUser
import com.obneren.WeNanoLight.Models.ServerRequest
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.R
import kotlin.jvm.internal.Ref

/**
 * Each Ref parameter is read through element at click time, not at construction, so a status or
 * promotion swapped in later is what the next tap acts on.
 */
class PromoActionClickListener(
    private val popup: PromotionPopup,
    private var userStatus: Ref.ObjectRef<UserPromoStatus>,
    private val popupWindow: PopupWindow,
    private val promotion: Ref.ObjectRef<Promotion>,
    private val updateStyle: PromotionStyleUpdater,
    private val business: Business,
    private val location: LatLng,
    private val view: View,
    private val promoUser: Ref.ObjectRef<PromotionUser>,
    private val confirmPromoBuyin: (String, String) -> Unit
    ) : View.OnClickListener {

    override fun onClick(clickedView: View?) {
        when(this.userStatus.element){
            UserPromoStatus.NA -> this.popupWindow.dismiss()
            // Pending only reloads the signup list; a failed response leaves the promotion and the
            // style unchanged.
            UserPromoStatus.Pending ->
                this.popup.serverRequest.getSignups(this.promotion.element, { it ->
                    if(it.success){
                        // Signups are stored before updateStyle, which would otherwise redraw from
                        // the old list.
                        this.promotion.element.signUps = it.signups
                        this.updateStyle()
                    }
                })

            UserPromoStatus.NotSignedUp -> {
                //Signup
                this.popup.serverRequest.signUpPromo(this.promotion.element,
                                                     this.business,
                                                     this.location.latitude,
                                                     this.location.longitude) { signupResponse: ServerRequest.SignupResponse ->
                    if (signupResponse.signedUp) {
                        // The status becomes SignedUp only after the promo user is refetched and
                        // is non-null; a null result leaves status and UI as they were.
                        this.popup.firebaseHelper.getPromoUser(this.promotion.element) { resUser: PromotionUser? ->
                            resUser?.let {
                                this.userStatus.element = UserPromoStatus.SignedUp
                                this.promoUser.element = it
                                this.view.findViewById<Button>(R.id.promo_action_btn).isEnabled = true
                                this.view.findViewById<Button>(R.id.promo_action_btn).text = "Buy In!"
                                // Seconds since signup: epoch millis divided by 1000, minus
                                // timeSignedUp, e.g. 1000 - 940 = 60.0.
                                val duration = (System.currentTimeMillis() / 1000).toDouble() - this.promoUser.element!!.timeSignedUp
                                this.popup.commonHelper.convertFromDuration(duration).toString()
                                this.view.findViewById<TextView>(R.id.promoinfo_userstatus).text = "You are signed up, buy in within the next 15 minutes to secure your promotion product!"
                            }
                        }
                    } else {
                        // The server's error text is shown as is, and the status stays NotSignedUp
                        // so another tap retries the signup.
                        this.view.findViewById<TextView>(R.id.promoinfo_userstatus).text = "Signup failed with error: ${signupResponse.error}"
                    }
                }
            }
            // Taps while too far away do nothing.
            UserPromoStatus.TooFarAway -> {}
            // Buying needs a server check first; the result goes to handlePromoBuyin.
            UserPromoStatus.SignedUp -> {
                //Buy
                this.popup.serverRequest.promoBuyCheck(
                    this.promotion.element
                ) { buyInResponse: ServerRequest.PromoBuyResponse ->
                    this.handlePromoBuyin(buyInResponse)
                }
            }
            UserPromoStatus.BoughtIn -> {
                //Generate and show QR code
                //create QR code with user ID
                val user = UserManager.user ?: return
                // The QR payload is the account ID behind a fixed prefix.
                val data = "wenanopromo:${user.accountID}"
                val writer = QRCodeWriter()
                // The matrix size comes from the encoder, so width and height are read back from
                // it and not fixed at 400.
                val bitMatrix = writer.encode(data, BarcodeFormat.QR_CODE, 400, 400)
                val width = bitMatrix.width
                val height = bitMatrix.height
                val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
                // resolve the resource id to an actual ARGB color
                val qrColor = ContextCompat.getColor(this.view.context, R.color.LT_buttonTextOnlyGreen)
                for (x in 0 until width) {
                    for (y in 0 until height) {
                        // Set modules are drawn in the theme color and clear ones in white, one
                        // bitmap pixel per matrix cell.
                        bmp.setPixel(x, y, if (bitMatrix.get(x, y)) qrColor else Color.WHITE)
                    }
                }
                this.view.findViewById<ImageView>(R.id.promoinfo_qrcode).setImageBitmap(bmp)
                this.view.findViewById<TextView>(R.id.promoinfo_username).text = user.nickName
                this.view.findViewById<TextView>(R.id.promoinfo_userstatus).text = "Show this QR to the business to get your product, tap confirm delivery when you have received the product"
                this.view.findViewById<Button>(R.id.promo_action_btn).text = "Confirm Delivery"
                // This listener takes over taps on promo_action_btn until delivery is confirmed.
                this.view.findViewById<Button>(R.id.promo_action_btn)
                    .setOnClickListener {
                        this.popup.serverRequest.promoConfirmDelivery(
                            this.promotion.element
                        ) { confirmResponse: ServerRequest.PromoConfirmDeliveryResponse ->
                            if (confirmResponse.confirmed) {
                                // Status is set to Delivered at once, before the promo user
                                // refetch returns and updateStyle runs.
                                this.userStatus.element = UserPromoStatus.Delivered
                                this.popup.firebaseHelper.getPromoUser(this.promotion.element) { resUser: PromotionUser? ->
                                    this.promoUser.element = resUser
                                    this.updateStyle()
                                }
                                // Once delivered, the button only closes the popup.
                                this.view.findViewById<Button>(R.id.promo_action_btn)
                                    .setOnClickListener {
                                        this.popupWindow.dismiss()
                                    }
                            } else {
                                this.view.findViewById<TextView>(R.id.promoinfo_userstatus).text = "Confirmation failed with error: ${confirmResponse.error}"
                            }
                        }
                    }
            }
            UserPromoStatus.Delivered -> {
                this.popupWindow.dismiss()
            }
        }
    }

    /**
     * A valid check passes the item price as text and the title to confirmPromoBuyin; otherwise
     * the server's error is shown in the status line.
     */
    private fun handlePromoBuyin(buyInResponse: ServerRequest.PromoBuyResponse) {
        if (buyInResponse.validForBuy) {
            this.confirmPromoBuyin(
                this.promotion.element.itemPrice.toString(),
                this.promotion.element.title
            )
        } else {
            //show error
            this.view.findViewById<TextView>(R.id.promoinfo_userstatus).text =
                "Failed at attempt to buy with error: ${buyInResponse.error}"
        }
    }
}
