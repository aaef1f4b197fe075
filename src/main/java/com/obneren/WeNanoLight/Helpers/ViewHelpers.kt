package com.obneren.WeNanoLight.Helpers

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.LayoutRes
import com.google.android.libraries.maps.CameraUpdateFactory
import com.google.android.libraries.maps.GoogleMap
import com.google.android.libraries.maps.model.LatLng
import kotlin.math.ln

fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}

// Dims everything in parent behind a popup; clearDim removes it again.
fun applyDim(parent: ViewGroup, dimAmount: Float) {
    val dim = ColorDrawable(Color.BLACK)
    dim.setBounds(0, 0, parent.width, parent.height)
    dim.alpha = (255 * dimAmount).toInt()
    parent.overlay.add(dim)
}

fun clearDim(parent: ViewGroup) {
    parent.overlay.clear()
}

@JvmName("applyDimTo")
fun ViewGroup.applyDim(dimAmount: Float) = applyDim(this, dimAmount)

@JvmName("clearDimOf")
fun ViewGroup.clearDim() = clearDim(this)

fun ViewGroup.removeDim() = clearDim(this)

fun View.setMarginTop(marginTop: Int) {
    val params = layoutParams as ViewGroup.MarginLayoutParams
    params.topMargin = marginTop
    layoutParams = params
}

// Lets the activity draw under a transparent status bar.
fun makeStatusBarTransparent(activity: Activity) {
    activity.window.apply {
        clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        statusBarColor = Color.TRANSPARENT
    }
}

// The map zoom level at which a circle of the given radius (metres) fills the screen width.
fun getZoomLevelFromSpot(radius: Double): Float {
    val scale = radius / 500
    return (16 - ln(scale) / ln(2.0)).toFloat()
}

/**
 * Calls onToggle(true) when the soft keyboard opens and onToggle(false) when it closes, judged by
 * how much of the window the visible frame still covers.
 */
fun addKeyboardToggleListener(activity: Activity, onToggle: (Boolean) -> Unit) {
    val root = activity.window.decorView
    var wasOpen = false
    root.viewTreeObserver.addOnGlobalLayoutListener {
        val visible = Rect()
        root.getWindowVisibleDisplayFrame(visible)
        val isOpen = root.height - visible.bottom > root.height * 0.15
        if (isOpen != wasOpen) {
            wasOpen = isOpen
            onToggle(isOpen)
        }
    }
}

@JvmName("addKeyboardToggleListenerTo")
fun Activity.addKeyboardToggleListener(onToggle: (Boolean) -> Unit) = addKeyboardToggleListener(this, onToggle)

// Moves the camera to the user's location.
fun currentLocation(map: GoogleMap, location: LatLng) {
    map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 15f))
}

@JvmName("currentLocationOn")
fun GoogleMap.currentLocation(location: LatLng) = currentLocation(this, location)

// value rounded to the given number of decimals (ties to even), e.g. round(1.23456, 4) gives 1.2346.
fun round(value: Double, decimals: Int): Double {
    var multiplier = 1.0
    repeat(decimals) { multiplier *= 10 }
    return kotlin.math.round(value * multiplier) / multiplier
}
