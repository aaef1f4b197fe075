/*
 * Touch listener that passes every event, single- or multi-finger, to the ScaleGestureDetector and
 * returns whether it consumed it.
 */
package com.obneren.WeNanoLight

import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

class ScaleTouchListener(private val scaleGestureDetector: ScaleGestureDetector) : View.OnTouchListener{
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        return scaleGestureDetector.onTouchEvent(event)
    }
}
