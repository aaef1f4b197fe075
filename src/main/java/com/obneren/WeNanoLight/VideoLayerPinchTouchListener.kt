/*
 * Passes touches on the video layer to a shared ScaleGestureDetector, but only for multi-finger
 * gestures.
 */
package com.obneren.WeNanoLight

import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

internal class VideoLayerPinchTouchListener(private val scaleGestureDetector: ScaleGestureDetector) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        Log.d("PINCH", "ON VIDEOLAYER")
        // Single-pointer events return false, leaving them unconsumed for the view's other
        // handlers.
        if (event.pointerCount > 1) {
            return scaleGestureDetector.onTouchEvent(event)
        }
        return false
    }
}
