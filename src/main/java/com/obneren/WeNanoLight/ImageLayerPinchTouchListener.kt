/*
 * Forwards every touch on the image layer to the ScaleGestureDetector, single-finger events
 * included, and reports consumption as the detector decides.
 */
package com.obneren.WeNanoLight

import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

internal class ImageLayerPinchTouchListener(private val scaleGestureDetector: ScaleGestureDetector) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        Log.d(
            "PINCH", "ON IMAGELAYER"
        )
        return scaleGestureDetector.onTouchEvent(event)
    }
}
