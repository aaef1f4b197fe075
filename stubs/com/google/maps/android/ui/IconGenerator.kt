// Stand-in for maps-utils v3 IconGenerator: draws a text into a real Bitmap (a white box with black text).
package com.google.maps.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.ceil

class IconGenerator(context: Context) {
    private val density = context.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 14 * density }

    fun makeIcon(text: CharSequence?): Bitmap {
        val s = text?.toString() ?: ""
        val pad = 8 * density
        val width = maxOf(1, ceil(paint.measureText(s) + 2 * pad).toInt())
        val height = maxOf(1, ceil(paint.fontSpacing + 2 * pad).toInt())
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // This draws a plain rectangle without the speech-bubble outline and pointer that
        // maps-utils draws by default.
        canvas.drawColor(Color.WHITE)
        canvas.drawText(s, pad, pad - paint.ascent(), paint)
        return bitmap
    }
}
