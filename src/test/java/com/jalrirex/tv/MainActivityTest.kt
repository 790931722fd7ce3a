/*
 * Robolectric tests drive MainActivity through its lifecycle controller and read back what it did
 * through shadows of the WebView, ConnectivityManager, AudioManager and main looper. Each test
 * first calls start(), which sets the network state before setup() so the activity sees it while
 * it is created. After that the test plays the page (calling WebViewClient callbacks directly),
 * the network (onLost/onAvailable) and the remote (dispatchKeyEvent). Time moves only through
 * idle(ms), so the 400, 1200 and 1500 ms delays are checked exactly at their edges.
 */
package com.jalrirex.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * JUnit makes a new instance per test method, so each test gets its own controller and a fresh
     * activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity: MainActivity get() = controller.get()
    /**
     * This and the properties below are getters, not stored values, so after a renderer crash they
     * resolve to the replacement WebView under R.id.web.
     */
    private val web: WebView get() = activity.findViewById(R.id.web)
    private val page get() = shadowOf(web)
    private val client: WebViewClient get() = page.webViewClient
    private val noSignal: View get() = activity.findViewById(R.id.no_signal)
    private val connectivity get() = activity.getSystemService(ConnectivityManager::class.java)
    /**
     * single() throws unless the activity registered exactly one callback, so any test that uses
     * it also checks that there is no second registration.
     */
    private val network get() = shadowOf(connectivity).networkCallbacks.single()

    // Robolectric's default network lacks NET_CAPABILITY_INTERNET, so online gives it that.
    private fun setOnline(online: Boolean) {
        // A capabilities object with nothing added means no internet; it is attached to the
        // current active network.
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
    }

    /**
     * pageLoaded stands in for the first load finishing, because the shadow WebView records
     * loadUrl but runs no page; Back and pause behave differently before that.
     */
    private fun start(online: Boolean = true, pageLoaded: Boolean = false) {
        setOnline(online)
        controller.setup()
        idle()
        if (pageLoaded) client.onPageFinished(web, page.lastLoadedUrl)
    }

    /**
     * The main looper's clock stays paused, so ms = 0 runs only tasks due now and delayed work
     * runs only when a test advances past it.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    /**
     * Arguments are downTime, eventTime, action, code and repeat; a repeat above 0 marks the
     * auto-repeat of a held key.
     */
    private fun key(code: Int, action: Int = KeyEvent.ACTION_DOWN, repeat: Int = 0) =
        activity.dispatchKeyEvent(KeyEvent(0, 0, action, code, repeat))

    /**
     * Assertions compare whole strings, so the activity must emit this script exactly, guard
     * included.
     */
    private fun remote(command: String) = "if(window.mttRemote)window.mttRemote('$command');"

    /**
     * Only the URL and the main-frame flag vary; the other members are fixed for every request.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val hostLookupError = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "host lookup"
    }

    /**
     * Fails the last loaded URL as the main frame, as a host lookup failure would when offline.
     */
    private fun failMainFrame() = client.onReceivedError(web, request(page.lastLoadedUrl), hostLookupError)

    /**
     * Builds a response carrying only the given status code, with no headers and no body.
     */
    private fun httpStatus(code: Int, mainFrame: Boolean = true) = client.onReceivedHttpError(
        web, request(page.lastLoadedUrl, mainFrame), WebResourceResponse("text/html", "utf-8", code, "Status", null, null),
    )

    private val shown get() = noSignal.visibility == View.VISIBLE

    // Job 1: start.
    @Test
    fun startOnlineConfiguresTheWebViewAndLoadsTheTuner() {
        start()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val root = activity.findViewById<FrameLayout>(R.id.root)
        // The WebView is child 0 and the no-signal view is child 1, so the no-signal view draws
        // above the page.
        assertEquals(listOf(web, noSignal), listOf(root.getChildAt(0), root.getChildAt(1)))
        assertTrue(noSignal is NoSignalView && !shown)
        with(web.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled)
            assertFalse(supportZoom() || allowFileAccess || allowContentAccess)
            assertEquals(WebSettings.LOAD_NO_CACHE, cacheMode)
            // The user agent must end with the app marker and must not contain the WebView "; wv"
            // token.
            assertTrue(userAgentString.endsWith(" TunerTV/1") && "; wv" !in userAgentString)
        }
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertNotNull(page.getJavascriptInterface("MTTApp"))
        assertNotNull(network)
        assertNotNull(shadowOf(activity.getSystemService(AudioManager::class.java)).lastAudioFocusRequest)
        // The version parameter only has to be digits, so the test does not depend on a particular
        // version number.
        assertTrue(page.lastLoadedUrl.matches(Regex("""https://tuner\.example/tv/\?app=androidtv&v=\d+""")))
    }

    @Test
    fun startOfflineShowsNoSignal() {
        start(online = false)
        assertTrue(shown)
        // Offline at creation means no load is attempted at all.
        assertNull(page.lastLoadedUrl)
    }

    // Job 2: remote keys to the page.
    @Test
    fun remoteKeyIsSentToThePage() {
        start()
        // True means the activity consumed the key rather than passing it to the system.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_UP))
        assertEquals(remote("ArrowUp"), page.lastEvaluatedJavascript)
    }

    @Test
    fun keysMapToCommands() {
        start()
        mapOf(
            KeyEvent.KEYCODE_5 to "5", KeyEvent.KEYCODE_NUMPAD_3 to "3", KeyEvent.KEYCODE_0 to "0",
            KeyEvent.KEYCODE_DPAD_LEFT to "ArrowLeft", KeyEvent.KEYCODE_CHANNEL_DOWN to "ChannelDown",
            KeyEvent.KEYCODE_PAGE_UP to "PageUp", KeyEvent.KEYCODE_ENTER to "Enter", KeyEvent.KEYCODE_F to "f",
            KeyEvent.KEYCODE_DPAD_CENTER to "Enter", KeyEvent.KEYCODE_M to "m", KeyEvent.KEYCODE_NUMPAD_ENTER to "Enter",
            KeyEvent.KEYCODE_G to "g", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to "MediaPlayPause",
            KeyEvent.KEYCODE_MEDIA_STOP to "MediaStop", KeyEvent.KEYCODE_MUTE to "AudioVolumeMute",
            KeyEvent.KEYCODE_MEDIA_NEXT to "MediaTrackNext", KeyEvent.KEYCODE_VOLUME_MUTE to "AudioVolumeMute",
        ).forEach { (code, command) ->
            key(code)
            // The key name is the failure message, so a wrong mapping names the key that caused
            // it.
            assertEquals(KeyEvent.keyCodeToString(code), remote(command), page.lastEvaluatedJavascript)
        }
    }

    @Test
    fun heldKeysRepeatOnlyForArrowsChannelAndPageAndUnmappedKeysPassOn() {
        start()
        // A held arrow (repeat 3) is sent again, but a held digit is consumed without sending, and
        // so is its ACTION_UP; the last script therefore stays ArrowDown. An unmapped key such as
        // volume-up returns false so the system still handles it.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN, repeat = 3))
        assertEquals(remote("ArrowDown"), page.lastEvaluatedJavascript)
        assertTrue(key(KeyEvent.KEYCODE_5, repeat = 3))
        assertTrue(key(KeyEvent.KEYCODE_5, KeyEvent.ACTION_UP))
        assertEquals(remote("ArrowDown"), page.lastEvaluatedJavascript)
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP))
    }

    @Test
    fun noSignalSwallowsEveryKeyButBack() {
        start(online = false)
        // With no signal showing, keys are consumed and reach no script, while releasing Back
        // still finishes the activity.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_UP) && key(KeyEvent.KEYCODE_VOLUME_UP))
        assertNull(page.lastEvaluatedJavascript)
        key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP)
        assertTrue(activity.isFinishing)
    }

    // Job 3: sound unlock after a channel change.
    @Test
    fun channelChangeUnlocksSoundAt400And1200Ms() {
        start()
        key(KeyEvent.KEYCODE_CHANNEL_UP)
        // At 399 ms only the channel command has run; the first sound unlock lands at exactly 400
        // ms.
        idle(399)
        assertEquals(remote("ChannelUp"), page.lastEvaluatedJavascript)
        idle(1)
        assertEquals(KEEP_SOUND, page.lastEvaluatedJavascript)
        // A marker script separates the two unlocks: if KEEP_SOUND shows again after 800 more ms
        // (1200 ms in total), it came from the second call.
        web.evaluateJavascript("between", null)
        idle(800)
        assertEquals(KEEP_SOUND, page.lastEvaluatedJavascript)
    }

    @Test
    fun onlyChannelChangingCommandsUnlockSound() {
        start()
        mapOf(
            KeyEvent.KEYCODE_1 to true, KeyEvent.KEYCODE_9 to true, KeyEvent.KEYCODE_DPAD_DOWN to true,
            KeyEvent.KEYCODE_PAGE_DOWN to true, KeyEvent.KEYCODE_CHANNEL_DOWN to true,
            KeyEvent.KEYCODE_MEDIA_PREVIOUS to true, KeyEvent.KEYCODE_MEDIA_NEXT to true,
            KeyEvent.KEYCODE_0 to false, KeyEvent.KEYCODE_ENTER to false,
            KeyEvent.KEYCODE_DPAD_LEFT to false, KeyEvent.KEYCODE_DPAD_RIGHT to false,
        ).forEach { (code, unlocks) ->
            key(code)
            // Each key is checked at 400 ms. The extra 800 ms lets its 1200 ms unlock run out, so
            // that script cannot leak into the next key's check. Digits 1 and 9 unlock, but 0,
            // Enter, left and right do not.
            idle(400)
            assertEquals(KeyEvent.keyCodeToString(code), unlocks, page.lastEvaluatedJavascript == KEEP_SOUND)
            idle(800)
        }
    }

    // Job 4: Back.
    @Test
    fun backAsksThePageWhichKeepsOrExitsTheApp() {
        start(pageLoaded = true)
        key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP)
        // The Back release asks the page. The callback value is JSON, so "\"1\"" is the string 1
        // (page handled it, app stays) and "\"\"" is an empty string (app exits). Escape acts as
        // Back, and the exit path also sends the page PAUSE.
        assertTrue("mttConsumeBack" in page.lastEvaluatedJavascript)
        page.lastEvaluatedJavascriptCallback.onReceiveValue("\"1\"")
        assertFalse(activity.isFinishing)
        key(KeyEvent.KEYCODE_ESCAPE, KeyEvent.ACTION_UP)
        page.lastEvaluatedJavascriptCallback.onReceiveValue("\"\"")
        assertTrue(activity.isFinishing)
        assertEquals(PAUSE, page.lastEvaluatedJavascript)
    }

    @Test
    fun backRunsOnceOnReleaseAndOneQuestionAtATime() {
        start(pageLoaded = true)
        // Back press-down and a repeated release are consumed without asking the page anything.
        assertTrue(key(KeyEvent.KEYCODE_BACK) && key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP, repeat = 1))
        assertNull(page.lastEvaluatedJavascript)
        key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP)
        // A release while a question is still unanswered sends no new script, so the pending
        // callback stays the same object and the app stays open.
        val question = page.lastEvaluatedJavascriptCallback
        key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP)
        assertTrue(question === page.lastEvaluatedJavascriptCallback && !activity.isFinishing)
    }

    @Test
    fun backExitsAtOnceWhenThePageIsNotReady() {
        // Before the first page finishes there is no page to ask, so Back finishes at once.
        start()
        key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP)
        assertTrue(activity.isFinishing)
    }

    // Job 5: page bridge.
    @Test
    fun pageBridgeExitsTheApp() {
        start(pageLoaded = true)
        val bridge = page.getJavascriptInterface("MTTApp")
        // The bridge object is only reached through its registered name, so reflection calls exit;
        // the test idles before checking so a finish posted to the main looper can run.
        bridge.javaClass.getMethod("exit").apply { isAccessible = true }.invoke(bridge)
        idle()
        assertTrue(activity.isFinishing)
    }

    // Job 6: page load outcomes.
    @Test
    fun cleanFinishHidesNoSignalAndMainFrameErrorShowsIt() {
        start(online = false)
        setOnline(true)
        // Starting offline and then going online, 4000 ms is enough for the retry to load, after
        // which a clean finish hides the screen.
        idle(4000)
        client.onPageFinished(web, page.lastLoadedUrl)
        assertFalse(shown)
        failMainFrame()
        assertTrue(shown)
    }

    @Test
    fun onlyMainFrameFailuresShowNoSignal() {
        start()
        // A sub-frame lookup failure, a sub-frame 500 and a main-frame 200 leave a clean finish. A
        // main-frame 400 followed by a finish shows no signal.
        client.onReceivedError(web, request("https://tuner.example/tv/logo.png", mainFrame = false), hostLookupError)
        httpStatus(500, mainFrame = false)
        httpStatus(200)
        client.onPageFinished(web, page.lastLoadedUrl)
        assertFalse(shown)
        httpStatus(400)
        client.onPageFinished(web, page.lastLoadedUrl)
        assertTrue(shown)
    }

    @Test
    fun navigationStaysOnTheTunerAndTlsErrorsAreCancelled() {
        start()
        // False keeps the load in the WebView: same-site paths and any sub-frame stay, and only a
        // main-frame load of another host is blocked.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://tuner.example/tv/guide")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/")))
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/", mainFrame = false)))
        var cancelled = false
        client.onReceivedSslError(web, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
            override fun proceed() {}
        }, null)
        assertTrue(cancelled)
    }

    // Job 7: offline and recovery.
    @Test
    fun lossShowsNoSignalAfter1500MsAndRetryLoadsAgain() {
        start(pageLoaded = true)
        val first = page.lastLoadedUrl
        setOnline(false)
        network.onLost(connectivity.activeNetwork)
        // The loss waits 1500 ms before showing, so at 1499 ms nothing is visible yet.
        idle(1499)
        assertFalse(shown)
        idle(1)
        assertTrue(shown)
        setOnline(true)
        idle(4000)
        // Once back online, the retry loads a URL that differs from the first load's.
        assertNotEquals(first, page.lastLoadedUrl)
    }

    @Test
    fun networkAvailableLoadsAtOnce() {
        start(online = false)
        setOnline(true)
        // onAvailable loads without waiting for the retry timer.
        network.onAvailable(connectivity.activeNetwork)
        idle()
        assertNotNull(page.lastLoadedUrl)
    }

    @Test
    fun shortDropShowsNothingAndOneLoadIsInFlight() {
        start()
        val first = page.lastLoadedUrl
        setOnline(false)
        network.onLost(connectivity.activeNetwork)
        // First drop: online again before 1500 ms, so nothing shows. Second: onAvailable at 1000
        // ms cancels the pending check. Third: the full 1500 ms passes, so it shows. The first
        // load never finished, so it is still in flight; no new URL is loaded and the screen stays
        // up.
        idle(1000)
        setOnline(true)
        idle(500)
        assertFalse(shown)
        setOnline(false)
        network.onLost(connectivity.activeNetwork)
        idle(1000)
        network.onAvailable(connectivity.activeNetwork)
        idle(500)
        assertFalse(shown)
        network.onLost(connectivity.activeNetwork)
        idle(1500)
        setOnline(true)
        network.onAvailable(connectivity.activeNetwork)
        idle(4000)
        assertTrue(shown)
        assertEquals(first, page.lastLoadedUrl)
    }

    @Test
    fun oneRetryLoopAtATime() {
        start(online = false)
        // Loss at 500 ms and online from 2000 ms: no load by 4500 ms, but one by 6000 ms. This
        // pins when the single retry loop fires.
        idle(500)
        network.onLost(connectivity.activeNetwork)
        idle(1500)
        setOnline(true)
        idle(2500)
        assertNull(page.lastLoadedUrl)
        idle(1500)
        assertNotNull(page.lastLoadedUrl)
    }

    // Job 8: the "No signal" screen.
    @Test
    fun noSignalDrawsAndBlinksOnlyWhileShown() {
        start(online = false)
        val view = noSignal
        // The pixel is sampled at 11% and 10% of the width on both axes, so the spot scales with
        // the view's width.
        fun bulb(): Int {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            return bitmap.getPixel((view.width * 0.11f).toInt(), (view.width * 0.10f).toInt())
        }
        assertEquals(Color.rgb(120, 90, 30), bulb())
        idle(700)
        // After 700 ms the colour has switched; once the view is GONE, 1400 more ms leave it
        // unchanged, so the blink stops while hidden.
        assertEquals(Color.rgb(247, 201, 72), bulb())
        view.visibility = View.GONE
        idle(1400)
        assertEquals(Color.rgb(247, 201, 72), bulb())
    }

    // Job 9: pause and resume.
    @Test
    fun pauseAsksThePageToPauseAndResumeResumesIt() {
        start(pageLoaded = true)
        controller.pause()
        assertEquals(PAUSE, page.lastEvaluatedJavascript)
        // Pause both sends PAUSE and calls the WebView's own onPause.
        assertTrue(page.wasOnPauseCalled())
        controller.resume()
        assertEquals(RESUME, page.lastEvaluatedJavascript)
        controller.pause().stop().restart().start().resume()
        assertEquals(RESUME, page.lastEvaluatedJavascript)
        // After a full stop/restart cycle, a marker plus 400 ms shows that resume queues no
        // further script.
        web.evaluateJavascript("between", null)
        idle(400)
        assertEquals(RESUME, page.lastEvaluatedJavascript)
    }

    // Job 10: renderer crash recovery.
    @Test
    fun rendererCrashReplacesTheWebView() {
        start(pageLoaded = true)
        val old = web
        // True tells WebView the app handled the renderer's death. The activity then puts a new
        // WebView at index 0, destroys the old one, shows no signal and loads again.
        assertTrue(client.onRenderProcessGone(old, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        idle()
        assertNotSame(old, web)
        assertEquals(0, activity.findViewById<FrameLayout>(R.id.root).indexOfChild(web))
        assertTrue(shadowOf(old).wasDestroyCalled() && shown)
        assertNotNull(page.lastLoadedUrl)
    }

    // Job 11: shut down.
    @Test
    fun destroyCancelsWorkAndReleasesTheWebView() {
        start(online = false)
        controller.pause().stop().destroy()
        // Destroy unregisters the network callback and destroys the WebView; going online and
        // waiting 4000 ms then loads nothing, so pending retries were cancelled.
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty() && page.wasDestroyCalled())
        setOnline(true)
        idle(4000)
        assertNull(page.lastLoadedUrl)
    }

    private companion object {
        /**
         * Each script calls a page function only if the page defines it.
         */
        const val KEEP_SOUND = "if(window.mttKeepSound)window.mttKeepSound();"
        const val PAUSE = "if(window.mttPause)window.mttPause();"
        const val RESUME = "if(window.mttResume)window.mttResume();"
    }
}
