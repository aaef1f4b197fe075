package com.obneren.WeNanoLight

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import com.obneren.WeNanoLight.Models.ServerRequest
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.UserManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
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
 *       [-Dlaunch.user=NAME] (a user registered, signed in and loaded first, as the launcher loads it)
 *       [-Dlaunch.spot=visitor|host|charity] (with launch.user: a spot made by spots/create with Fixtures.spot, by another
 *       user or by the launch user, or a charity; the device is at the spot; ID in launch.extras and launch.data is its
 *       account, e.g. -Dlaunch.extras=category=Spotchat,id=ID opens its hub, category=modchat,id=ID its mod room)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Launcher {

    @Test
    fun launch() {
        StandIns.start()
        val seed = "00000000000000000000000000000000000000000000000000000000000000AB"
        val user = System.getProperty("launch.user")?.let { Fixtures.registerUser(seed, it) }?.also { UserManager.user = it }
        val spot = System.getProperty("launch.spot")?.let { kind -> spot(kind, user!!, seed) } ?: "ID"
        val name = System.getProperty("launch.activity", ".SplashscreenActivity")!!
        val intent = Intent(if (System.getProperty("launch.data") != null) Intent.ACTION_VIEW else Intent.ACTION_MAIN)
        intent.setClassName(BuildConfig.APPLICATION_ID, if (name.startsWith(".")) BuildConfig.APPLICATION_ID + name else name)
        System.getProperty("launch.data")?.let { intent.data = Uri.parse(it.replace("ID", spot)) }
        System.getProperty("launch.extras")?.split(",")?.filter { it.contains("=") }?.forEach {
            intent.putExtra(it.substringBefore("="), it.substringAfter("=").replace("ID", spot))
        }
        var screen = start(intent)
        for (hop in 1..10) {
            // Only the app's own screens are followed; a system dialog (a permission request) is left as it is.
            // The launcher routes after its look-ups answer; other screens start the next one at once or not at all.
            // A back stack started at once comes top first: the top screen is followed, the ones under it are not.
            var next: Intent? = null
            val end = System.currentTimeMillis() + if (screen is SplashscreenActivity) 30000 else 0
            do { shadowOf(Looper.getMainLooper()).idle(); next = generateSequence { shadowOf(screen).nextStartedActivity }.toList().firstOrNull { it.component != null }
                if (next == null) Thread.sleep(20) } while (next == null && System.currentTimeMillis() < end)
            if (next == null) break
            // At a spot, the device reports its place again (at most once a second) as the app moves on.
            if (spot != "ID") { SystemClock.sleep(1000); Fixtures.simulateLocation(59.91, 10.75); shadowOf(Looper.getMainLooper()).idle() }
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

    /** A spot of [kind] for [user] (signed in with [seed]) at 59.91, 10.75, where the device is; returns its account. */
    private fun spot(kind: String, user: User, seed: String): String {
        val hostSeed = if (kind == "host") seed else "B2".repeat(32)
        val host = if (kind == "host") user else Fixtures.registerUser(hostSeed, "host", signIn = false)
        val spot = Fixtures.spot(host, hostSeed, seed, 59.91, 10.75, marketplace = true)
        // The spot receives its pay-in, as the map's start has the backend do.
        ServerRequest(RuntimeEnvironment.getApplication()).checkPendingServer(spot)
        Fixtures.waitFor("the pay-in received") { Fixtures.balance(spot.spotAccount) > java.math.BigInteger.ZERO }
        if (kind == "charity") {
            FirebaseFirestore.getInstance().collection("spots").document(spot.spotAccount).update(mapOf("isCharity" to true, "charityID" to "c1"))
            val now = System.currentTimeMillis() / 1000
            Fixtures.charity(host.accountID, now, now + 30 * 86400)
        }
        Fixtures.secureDevice(Manifest.permission.ACCESS_FINE_LOCATION)
        Fixtures.simulateLocation(59.91, 10.75)
        return spot.spotAccount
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
