package com.obneren.WeNanoLight.Helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import androidx.core.content.ContextCompat
import com.google.android.libraries.maps.model.BitmapDescriptor
import com.google.android.libraries.maps.model.BitmapDescriptorFactory
import com.google.android.libraries.maps.model.LatLng

/**
 * Small helpers shared by many screens; the ones without state are also reachable as
 * CommonHelper.x.
 */
class CommonHelper {

    /**
     * A duration in seconds, split into hours, minutes and seconds for display.
     */
    fun convertFromDuration(duration: Number): TimeInHours {
        val total = duration.toLong().coerceAtLeast(0)
        return TimeInHours((total / 3600).toInt(), ((total % 3600) / 60).toInt(), (total % 60).toInt())
    }

    /**
     * The drawable as a marker icon, scaled by scale (1.0 keeps its own size).
     */
    fun getBitmapDescriptor(context: Context, drawableRes: Int, scale: Double): BitmapDescriptor {
        val drawable = ContextCompat.getDrawable(context, drawableRes)!!
        val width = (drawable.intrinsicWidth * scale).toInt().coerceAtLeast(1)
        val height = (drawable.intrinsicHeight * scale).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(Canvas(bitmap))
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    companion object {
        // Distance in metres; null while either point is unknown.
        fun distanceBetween(from: LatLng?, to: LatLng?): Double? {
            if (from == null || to == null) return null
            val results = FloatArray(1)
            Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results)
            return results[0].toDouble()
        }

        fun getPackageVersion(context: Context): String {
            return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        }
    }
}
