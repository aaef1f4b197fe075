package com.obneren.WeNanoLight

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Parcelable
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.transition.Slide
import androidx.transition.TransitionManager
import com.google.android.libraries.maps.OnMapReadyCallback
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Models.SpotAnnotation
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.UserManager

/**
 * Hosts the Spot screen popups for requesting verification and for reporting or removing messages
 * and media. The dim is applied before each popup is shown and cleared only by its dismiss
 * listener.
 */
class SpothubActivity : AppCompatActivity(), Parcelable, OnMapReadyCallback {

    private val fb = FirebaseHelper()
    /**
     * Must be assigned before either report popup opens, because both read
     * spotAnnotation.spot.hostAccount, and reading an unassigned lateinit throws.
     */
    lateinit var spotAnnotation: SpotAnnotation

    /**
     * While this list is empty, only the host account gets the remove path in the report popups.
     */
    private var moderators = ArrayList<String>()


    /**
     * Returns before applyDim when no user is signed in, so the screen is never left dimmed
     * without a popup to clear it.
     */
    fun confirmVerifyRequestPopup() {
        val parent = window.decorView.rootView as ViewGroup
        val user = UserManager.user ?: return
        applyDim(parent, 0.5f)

        val inflater: LayoutInflater = layoutInflater

        // Inflated with a null root, so the layout's root size is ignored and the popup's width
        // and height are set explicitly below.
        val popupView: View = inflater.inflate(R.layout.popup_confirm, null)

        val popupWindow = PopupWindow(popupView)

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = (displayMetrics.heightPixels )

        // The popup takes 85% of the screen width, for example 918 px on a 1080 px wide display.
        popupWindow.width = (displayMetrics.widthPixels * 0.85).toInt()
        // Dismissal by outside touch, back or a button all pass through this listener, so it is
        // the single place the dim is removed.
        popupWindow.setOnDismissListener { clearDim(parent) }

        val header = popupView.findViewById<TextView>(R.id.confirmpopup_header)
        header.text = "Request Verification"

        val description = popupView.findViewById<TextView>(R.id.confirmpopup_description)
        description.text = "This Spot requires users to be verified by one of the " +
                "moderators to be allowed to get payouts. Do you want to send them a request?"

        val confirmbtn = popupView.findViewById<Button>(R.id.confirmpopup_confirm_btn)
        confirmbtn.setOnClickListener(ConfirmVerifyRequestClickListener(this, popupWindow, user))

        val cancelbtn = popupView.findViewById<Button>(R.id.confirmpopup_cancel_btn)
        cancelbtn.setOnClickListener(ConfirmCancelClickListener(popupWindow))

        popupWindow.isOutsideTouchable = true
        // Focus is needed so the back key dismisses the popup and, in the report layouts, the
        // EditText can take keyboard input.
        popupWindow.isFocusable = true
        // A background drawable is set so that outside touches dismiss the popup on older platform
        // versions. Making it transparent keeps the layout's own background visible.
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.elevation = 10.0F
        }

        // Slide transitions are built but never attached to the popup
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val slideIn = Slide().apply {
                slideEdge = Gravity.TOP
            }
            val slideOut = Slide().apply {
                slideEdge = Gravity.RIGHT
            }
        }

        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.activity_spothub))
        popupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
        popupWindow.showAtLocation(findViewById<ConstraintLayout>(R.id.activity_spothub), Gravity.CENTER, 0, 0)
    }



    /**
     * Shows one layout in either remove mode or report mode. The mode is chosen once, when the
     * popup opens, and the click handler reuses that choice.
     */
    fun showReportMessagePopup(spotMessage: SpotMessage) {

        val user = UserManager.user ?: return

        val parent = window.decorView.rootView as ViewGroup
        applyDim(parent, 0.5f)

        val inflater: LayoutInflater = layoutInflater

        val popupView: View = inflater.inflate(R.layout.popup_report_business, null)

        val popupWindow = PopupWindow(popupView)

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = (displayMetrics.heightPixels)

        popupWindow.width = (displayMetrics.widthPixels * 0.85).toInt()

        // The host, or a moderator acting on a non-moderator's message, removes instead of reporting
        val canAdministrate = user.accountID == spotAnnotation.spot.hostAccount ||
                moderators.contains(user.accountID) && !moderators.contains(spotMessage.sender)
        // Because && binds tighter than ||, the host always gets the remove path, even for a
        // moderator's message. A moderator gets it only for senders who are not in moderators.
        if  (canAdministrate) {
            val header = popupView.findViewById<TextView>(R.id.reportbusiness_header)
            header.text = "Remove Message"

            val description = popupView.findViewById<TextView>(R.id.reportbusiness_description)
            description.text =
                "If you wish to rempve the following message: ${spotMessage.message} from ${spotMessage.senderUserName} please explain why and remove it"

            val headerEt = popupView.findViewById<TextView>(R.id.reportbusiness_et_header)
            headerEt.text = "Enter reason for removing this message"

            val button = popupView.findViewById<Button>(R.id.reportbusiness_sendreport_btn)
            button.text = "Remove Message"
        } else {
            val header = popupView.findViewById<TextView>(R.id.reportbusiness_header)
            header.text = "Report Message"

            val description = popupView.findViewById<TextView>(R.id.reportbusiness_description)
            description.text =
                "If you wish to report the following message: ${spotMessage.message} from ${spotMessage.senderUserName} please explain why and submit it"

            val headerEt = popupView.findViewById<TextView>(R.id.reportbusiness_et_header)
            headerEt.text = "Enter reason for reporting this message"

            val button = popupView.findViewById<Button>(R.id.reportbusiness_sendreport_btn)
            button.text = "Report Message"
        }

        popupWindow.setOnDismissListener { clearDim(parent) }

        val sendBtn = popupView.findViewById<Button>(R.id.reportbusiness_sendreport_btn)
        sendBtn.setOnClickListener {

            val businessEt = popupView.findViewById<EditText>(R.id.reportbusiness_et)
            val reportText = businessEt.text.toString()

            // Length counts every character, including spaces, so "abcd" is rejected and "    a"
            // is accepted. On rejection the popup stays open and shows the status text.
            if (reportText.length < 5) {
                val statusLabel = popupView.findViewById<TextView>(R.id.reportbusiness_status)
                statusLabel.text = "Minimum 5 characters"
                return@setOnClickListener
            } else {
                // In remove mode, the report is filed with the flag set to true before the message
                // is marked deleted and saved.
                if (canAdministrate) {
                    fb.addMessageReport(spotMessage, reportText, true)
                    spotMessage.isDeleted = true
                    fb.updateSpotMessage(spotMessage)
                    popupWindow.dismiss()
                } else {
                    reportPost(spotMessage, reportText)
                    popupWindow.dismiss()
                }
            }

        }

        val cancelbtn = popupView.findViewById<Button>(R.id.reportbusiness_close_btn)
        cancelbtn.setOnClickListener(ReportMessageCloseClickListener(popupWindow))

        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.elevation = 10.0F
        }

        // Slide transitions are built but never attached to the popup
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val slideIn = Slide().apply {
                slideEdge = Gravity.TOP
            }
            val slideOut = Slide().apply {
                slideEdge = Gravity.RIGHT
            }
        }

        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.activity_spothub))
        popupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
        popupWindow.showAtLocation(findViewById<ConstraintLayout>(R.id.activity_spothub), Gravity.CENTER, 0, 0)
    }


    /**
     * Mirrors showReportContentPopup's message flow for media. Ownership is compared through
     * spotMedia.owner.account instead of a sender id.
     */
    fun showReportContentPopup(spotMedia: SpotMedia) {
        val user = UserManager.user ?: return
        val parent = window.decorView.rootView as ViewGroup
        applyDim(parent, 0.5f)

        val inflater: LayoutInflater = layoutInflater

        val popupView: View = inflater.inflate(R.layout.popup_report_business, null)

        val popupWindow = PopupWindow(popupView)

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = (displayMetrics.heightPixels)

        popupWindow.width = (displayMetrics.widthPixels * 0.85).toInt()

        // The host, or a moderator acting on a non-moderator's content, removes instead of reporting
        val canAdministrate = user.accountID == spotAnnotation.spot.hostAccount ||
                moderators.contains(user.accountID) && !moderators.contains(spotMedia.owner.account)

        if (canAdministrate) {
            val header = popupView.findViewById<TextView>(R.id.reportbusiness_header)
            header.text = "Remove Content"

            val description = popupView.findViewById<TextView>(R.id.reportbusiness_description)
            description.text =
                "If you wish to remove the content from ${spotMedia.owner.nickName} please explain why and then tap below to remove it"

            val headerEt = popupView.findViewById<TextView>(R.id.reportbusiness_et_header)
            headerEt.text = "Enter reason for removing this message"

            val button = popupView.findViewById<Button>(R.id.reportbusiness_sendreport_btn)
            button.text = "Remove Content"
        } else {
            val header = popupView.findViewById<TextView>(R.id.reportbusiness_header)
            header.text = "Report Content"

            val description = popupView.findViewById<TextView>(R.id.reportbusiness_description)
            description.text =
                "If you wish to report this content from ${spotMedia.owner.nickName} please explain why and submit the report"

            val headerEt = popupView.findViewById<TextView>(R.id.reportbusiness_et_header)
            headerEt.text = "Enter reason for reporting this message"

            val button = popupView.findViewById<Button>(R.id.reportbusiness_sendreport_btn)
            button.text = "Report Content"
        }

        popupWindow.setOnDismissListener { clearDim(parent) }

        val sendBtn = popupView.findViewById<Button>(R.id.reportbusiness_sendreport_btn)
        sendBtn.setOnClickListener {

            val businessEt = popupView.findViewById<EditText>(R.id.reportbusiness_et)
            val reportText = businessEt.text.toString()

            // Applies the same five-character minimum as the message popup, checked before either
            // path runs.
            if (reportText.length < 5) {
                val statusLabel = popupView.findViewById<TextView>(R.id.reportbusiness_status)
                statusLabel.text = "Minimum 5 characters"
                return@setOnClickListener
            } else {
                if (canAdministrate) {
                    // Removal sets banned and clears approval on the object, then saves it through
                    // fb.updateMedia. The report path goes through reportContent instead.
                    spotMedia.isBanned = true
                    spotMedia.isApproved = false
                    fb.updateMedia(spotMedia)
                    popupWindow.dismiss()
                } else {
                    reportContent(spotMedia, reportText)
                    popupWindow.dismiss()
                }
            }

        }

        val cancelbtn = popupView.findViewById<Button>(R.id.reportbusiness_close_btn)
        cancelbtn.setOnClickListener(ReportContentCloseClickListener(popupWindow))

        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.elevation = 10.0F
        }

        // Slide transitions are built but never attached to the popup
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val slideIn = Slide().apply {
                slideEdge = Gravity.TOP
            }
            val slideOut = Slide().apply {
                slideEdge = Gravity.RIGHT
            }
        }

        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.activity_spothub))
        popupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
        popupWindow.showAtLocation(findViewById<ConstraintLayout>(R.id.activity_spothub), Gravity.CENTER, 0, 0)
    }
}
