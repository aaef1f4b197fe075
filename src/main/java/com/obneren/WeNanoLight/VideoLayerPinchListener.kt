/*
 * Touch listener that logs each call and hands only multi-finger events to the
 * ScaleGestureDetector, so pinches on this layer can scale.
 */
package com.obneren.WeNanoLight

import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

class VideoLayerPinchListener(private val scaleGestureDetector: ScaleGestureDetector) : View.OnTouchListener{
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        Log.d("PINCH", "ON VIDEOLAYER")
        if(event.pointerCount > 1){
            return scaleGestureDetector.onTouchEvent(event)
        }
        // Single-finger events return false, leaving them unhandled here.
        return false
    }
}
