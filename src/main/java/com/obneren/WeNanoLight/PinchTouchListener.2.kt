package com.obneren.WeNanoLight

import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

/**
 * Only multi-finger events reach the scale detector, so single-finger touches stay with the view.
 */
internal class PinchTouchListener(private val scaleGestureDetector: ScaleGestureDetector) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.pointerCount > 1) {
            return scaleGestureDetector.onTouchEvent(event)
        }
        // Returning false lets the view handle this touch normally.
        return false
    }
}
