/*
 * Touch listener that forwards only events with two or more pointers to the ScaleGestureDetector;
 * single-finger events return false and stay unhandled.
 */
package com.obneren.WeNanoLight

import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

class PinchTouchListener(private val scaleGestureDetector: ScaleGestureDetector) : View.OnTouchListener{
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if(event.pointerCount > 1){
            return scaleGestureDetector.onTouchEvent(event)
        }
        return false
    }
}
