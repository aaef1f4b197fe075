package com.obneren.WeNanoLight

import android.net.Uri
import android.view.View
import androidx.browser.customtabs.CustomTabsIntent
import com.obneren.WeNanoLight.Models.ServerRequest
import com.obneren.WeNanoLight.Models.UserManager

/**
 * Opens a signed MoonPay purchase page in a Custom Tab, with the current user's account as the
 * wallet address.
 */
class BuyMoonpayClickListener(private val activity: ExchangeActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val user = UserManager.getUser()
        if (user != null) {
            val uriString = "https://buy.moonpay.io?apiKey=YOUR_MOONPAY_API_KEY&currencyCode=nano&colorCode=%2347BF95&walletAddress=${user.accountID}&showWalletAddressForm=true"
            val serverRequest = ServerRequest(activity)
            // The unsigned URL is sent off for signing, and opened with the returned signature
            // appended. Nothing opens if no user is signed in or signing returns "".
            serverRequest.signBuyRequest(uriString) { skey: String? ->
                if (!skey.isNullOrEmpty()) {
                    val customTabsIntent = CustomTabsIntent.Builder().build()
                    customTabsIntent.launchUrl(activity, Uri.parse(uriString + "&signature=" + Uri.encode(skey)))
                }
            }
        }
    }
}
