/*
 * Runs the activity once on a 1280x720 landscape mdpi screen and gives the network internet unless
 * the offline property is set. It then lets the main looper settle and reports the loaded URL and
 * whether the no-signal view shows. It renders the whole window to a PNG and replays each listed
 * key as a press-and-release pair, printing the script that key caused and whether the activity is
 * finishing.
 */
package com.jalrirex.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

/**
 * The app's start, outside the tests' default run: Robolectric stands in for Android and launches
 * MainActivity as the launcher would, then prints what the app did and saves target/screen.png.
 * `-Doffline` starts it without internet; `-Dkeys=DPAD_UP,5,BACK` presses those remote keys.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class Start {
    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val activity = controller.get()
        // Capabilities must be set before setup(), because the activity reads them while it is
        // created; Robolectric's default network lacks internet.
        if (System.getProperty("offline") == null) {
            val connectivity = activity.getSystemService(ConnectivityManager::class.java)
            val internet = ShadowNetworkCapabilities.newInstance()
            shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        }
        controller.setup()
        val looper = shadowOf(Looper.getMainLooper())
        // idle() runs only tasks due now without moving the clock, so delayed work such as the 400
        // ms sound unlock never runs here.
        looper.idle()

        val web = shadowOf(activity.findViewById<WebView>(R.id.web))
        web.lastLoadedUrl?.let { println("Loaded: $it") }
        // isShown also needs every ancestor visible, not just the view itself.
        if (activity.findViewById<View>(R.id.no_signal).isShown) println("No signal shows")

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // Writing fails if the target directory does not exist.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: target/screen.png (${screen.width}x${screen.height})")

        for (name in System.getProperty("keys", "").split(',').filter { it.isNotBlank() }) {
            // Names map to KeyEvent's KEYCODE_ fields after trimming; an unknown name throws and
            // ends the run.
            val code = KeyEvent::class.java.getField("KEYCODE_${name.trim()}").getInt(null)
            // Cleared first, so a key that sends nothing prints nothing, even when it repeats a script.
            ReflectionHelpers.setField(web, "lastEvaluatedJavascript", null)
            // This constructor gives repeat 0, so each pair is a fresh press, and Back acts on the
            // release.
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            looper.idle()
            val script = web.lastEvaluatedJavascript ?: "(nothing)"
            println("$name sends $script  (finishing: ${activity.isFinishing})")
        }
    }
}
