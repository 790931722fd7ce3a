package com.jalrirex.tv

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity: MainActivity get() = controller.get()
    private val web: WebView get() = activity.findViewById(R.id.web)
    private val page get() = shadowOf(web)
    private val noSignal: View get() = activity.findViewById(R.id.no_signal)
    private val connectivity get() = activity.getSystemService(ConnectivityManager::class.java)

    // Robolectric's default network lacks NET_CAPABILITY_INTERNET, so online gives it that.
    private fun setOnline(online: Boolean) {
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
    }

    private fun start(online: Boolean = true): MainActivity {
        setOnline(online)
        controller.setup()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun startOnlineConfiguresTheWebViewAndLoadsTheTuner() {
        start()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val root = activity.findViewById<FrameLayout>(R.id.root)
        assertEquals(listOf(web, noSignal), listOf(root.getChildAt(0), root.getChildAt(1)))
        assertTrue(noSignal is NoSignalView && noSignal.visibility == View.GONE)
        with(web.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled)
            assertFalse(supportZoom() || allowFileAccess || allowContentAccess)
            assertEquals(WebSettings.LOAD_NO_CACHE, cacheMode)
            assertTrue(userAgentString.endsWith(" TunerTV/1") && "; wv" !in userAgentString)
        }
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertNotNull(page.getJavascriptInterface("MTTApp"))
        assertEquals(1, shadowOf(connectivity).networkCallbacks.size)
        assertTrue(page.lastLoadedUrl.matches(Regex("""https://tuner\.example/tv/\?app=androidtv&v=\d+""")))
    }

    @Test
    fun startOfflineShowsNoSignal() {
        start(online = false)
        assertEquals(View.VISIBLE, noSignal.visibility)
        assertNull(page.lastLoadedUrl)
    }
}
