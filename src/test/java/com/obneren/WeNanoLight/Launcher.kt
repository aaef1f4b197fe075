package com.obneren.WeNanoLight

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start on its host here: Robolectric starts WeNanoApp from the manifest, the stand-ins are started,
 * and the activity given (the launcher by default) is launched as Android would, following each activity it
 * starts. The screen it lands on is printed (each visible view's id, class and text) and drawn to a PNG at a
 * phone's size (411×891 dp).
 *   mvn -q test -Dtest=Launcher [-Dlaunch.activity=.StartActivity] [-Dlaunch.data=https://s.wena.no/s/ID]
 *       [-Dlaunch.extras=category=Spotchat,id=ID] [-Dlaunch.png=target/screen.png]
 *       [-Dlaunch.user=NAME] (a user registered and signed in first)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Launcher {

    @Test
    fun launch() {
        StandIns.start()
        System.getProperty("launch.user")?.let { Fixtures.registerUser("00000000000000000000000000000000000000000000000000000000000000AB", it) }
        val name = System.getProperty("launch.activity", ".SplashscreenActivity")!!
        val intent = Intent(if (System.getProperty("launch.data") != null) Intent.ACTION_VIEW else Intent.ACTION_MAIN)
        intent.setClassName(BuildConfig.APPLICATION_ID, if (name.startsWith(".")) BuildConfig.APPLICATION_ID + name else name)
        System.getProperty("launch.data")?.let { intent.data = Uri.parse(it) }
        System.getProperty("launch.extras")?.split(",")?.filter { it.contains("=") }?.forEach {
            intent.putExtra(it.substringBefore("="), it.substringAfter("="))
        }
        var screen = start(intent)
        for (hop in 1..10) {
            // Only the app's own screens are followed; a system dialog (a permission request) is left as it is.
            val next = generateSequence { shadowOf(screen).nextStartedActivity }.firstOrNull { it.component != null } ?: break
            screen = start(next)
        }
        println("Screen: ${screen.javaClass.name}")
        printViews(screen.window.decorView, "")
        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("launch.png", "target/screen.png")!!)
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Drawn: ${png.absolutePath}")
    }

    private fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun printViews(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        if (id.isNotEmpty() || text.isNotEmpty()) println("$indent$id ${view.javaClass.simpleName}$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
    }
}
