package com.jalrirex.tv

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

/**
 * TV wrapper for the web tuner.
 *
 * Remote keys are forwarded as tuning commands into the page instead of being
 * handled by Android.
 */
class MainActivity : Activity() {

    private lateinit var webView: WebView
    private lateinit var noSignal: View
    private val handler = Handler(Looper.getMainLooper())

    /** The page has successfully loaded and is actually running in this process. */
    private var pageReady = false
    private var loadInFlight = false
    private var backBusy = false
    private var networkRegistered = false
    private var mainFrameFailed = false
    private var noSignalVisible = false

    // Set in onPause, which also precedes every onStop, so the next onResume resumes playback in
    // the page.
    private var wentToBackground = false

    private var connectivity: ConnectivityManager? = null

    // Scheduled with a delay after a network loss; shows "No signal" only if still offline.
    private val confirmOffline = Runnable {
        if (!isOnline()) showNoSignal()
    }

    // While "No signal" is visible, try to load again on a fixed interval once online.
    // loadTv()'s loadInFlight guard prevents double-loads when both the timer and the
    // onAvailable callback fire close together.
    private val retryLoad = object : Runnable {
        override fun run() {
            if (!noSignalVisible) return
            if (isOnline()) {
                loadTv()
            }
            // The loop reschedules itself every 4000 ms. It ends on the first run after
            // noSignalVisible turns false.
            handler.postDelayed(this, RETRY_INTERVAL_MS)
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Network callbacks arrive off the main thread. Posting keeps every flag and view
            // change on the main looper.
            handler.post {
                handler.removeCallbacks(confirmOffline)
                if (noSignalVisible) loadTv()
            }
        }

        override fun onLost(network: Network) {
            handler.post {
                // Only one confirmation may be pending. A loss followed by onAvailable within 1500
                // ms cancels it, so a short drop never shows "No signal".
                handler.removeCallbacks(confirmOffline)
                handler.postDelayed(confirmOffline, OFFLINE_CONFIRM_MS)
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the display awake while the tuner is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)
        noSignal = findViewById(R.id.no_signal)
        webView = findViewById(R.id.web)

        // Remote WebView debugging is turned on only for debuggable builds.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        configureWebView(webView)
        enterImmersive()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackApi33.install(this) { handleBack() }
        }

        // Registering before the first isOnline() call lets it reuse the cached
        // ConnectivityManager.
        registerNetwork()

        // Request playback audio focus before the page starts any media.
        requestPlaybackAudio()

        if (isOnline()) {
            loadTv()
        } else {
            showNoSignal()
        }
    }

    override fun onResume() {
        super.onResume()
        enterImmersive()
        requestPlaybackAudio()

        try {
            webView.onResume()        // restart WebView's internal renderer loop
            webView.resumeTimers()    // re-enable any paused timers
            webView.settings.mediaPlaybackRequiresUserGesture = false
        } catch (_: Throwable) { }

        focusWeb()

        // After a pause or stop, resume the page now and once more shortly after.
        if (wentToBackground) {
            wentToBackground = false
            resumeWebPlayback()
            handler.postDelayed({ resumeWebPlayback() }, RESUME_RETRY_MS)
        }

    }

    override fun onPause() {
        pauseWebPlayback()
        wentToBackground = true
        super.onPause()
    }

    override fun onStop() {
        pauseWebPlayback()
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            enterImmersive()
            // Give focus back to the WebView so the next remote press reaches the page.
            focusWeb()
        }
    }

    @Deprecated("Android 5 through 12. API 33 and newer uses BackApi33.")
    override fun onBackPressed() {
        // On API 33+ back is handled through BackApi33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
        handleBack()
    }

    /**
     * Core remote input path.
     *
     * Back/Escape run the back handling on key-up. Mapped commands fire on key-down; only
     * commands that are allowed to repeat are sent again while the key is held.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        when (event.keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                // Run the back path once per release, never on repeats.
                if (event.action == KeyEvent.ACTION_UP && event.repeatCount == 0) {
                    handleBack()
                }
                return true
            }
        }

        // While "No signal" is shown, every key other than Back is swallowed.
        if (noSignalVisible) return true

        // Unmapped keys, such as volume up and down, keep their normal Android handling.
        val command = commandFor(event.keyCode) ?: return super.dispatchKeyEvent(event)
        if (event.action == KeyEvent.ACTION_DOWN &&
            (event.repeatCount == 0 || isRepeatCommand(command))
        ) {
            focusWeb()
            sendRemote(command)
        }
        // Key-up and non-repeating held events of mapped keys are consumed too, so the WebView
        // never sees them as native key events.
        return true
    }

    override fun onDestroy() {
        // Clearing every pending runnable first stops the retry loop, the offline confirmation and
        // the sound unlocks from reaching a destroyed WebView.
        handler.removeCallbacksAndMessages(null)
        unregisterNetwork()
        if (::webView.isInitialized) destroyWebView(webView)
        super.onDestroy()
    }

    private fun configureWebView(web: WebView) {
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadsImagesAutomatically = true
            blockNetworkImage = false
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            cacheMode = WebSettings.LOAD_NO_CACHE

            // Drop the WebView "wv" marker from the user agent and tag it with the app.
            val base = userAgentString ?: ""
            val cleaned = base
                .replace("; wv", "")
                .replace(";wv", "")
            // For example, "(Linux; Android 11; wv)" becomes "(Linux; Android 11)", and then "
            // TunerTV/1" is appended. A null user agent yields " TunerTV/1" alone.
            userAgentString = "$cleaned TunerTV/1"

            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        cookies.setAcceptThirdPartyCookies(web, true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runCatching { web.settings.safeBrowsingEnabled = true }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            @Suppress("DEPRECATION")
            web.settings.forceDark = WebSettings.FORCE_DARK_OFF
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            web.settings.isAlgorithmicDarkeningAllowed = false
        }

        // Prefer a hardware layer; if that is rejected, fall back to no layer.
        runCatching {
            web.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }.getOrElse {
            web.setLayerType(View.LAYER_TYPE_NONE, null)
        }

        web.isHorizontalScrollBarEnabled = false
        web.isVerticalScrollBarEnabled = false
        web.overScrollMode = View.OVER_SCROLL_NEVER
        web.keepScreenOn = true
        web.isFocusable = true
        web.isFocusableInTouchMode = true
        // The page reaches AppBridge as window.MTTApp, and only exit() is exposed.
        web.addJavascriptInterface(AppBridge(), "MTTApp")
        web.webViewClient = TvClient()
        web.webChromeClient = object : WebChromeClient() {}
        web.setDownloadListener { _, _, _, _, _ -> }

        // Make sure the newly-created page surface can receive key events immediately.
        web.requestFocus()
        web.requestFocusFromTouch()
    }

    private fun focusWeb() {
        // Focus is not taken from the "No signal" view while it is shown.
        if (!::webView.isInitialized || noSignalVisible) return
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true
        webView.requestFocus()
        webView.requestFocusFromTouch()
    }

    private fun loadTv() {
        if (!::webView.isInitialized) return
        // loadInFlight is cleared by onPageFinished, by a main-frame error or by replaceWebView.
        // Until then, further calls are ignored.
        if (loadInFlight) return
        loadInFlight = true
        mainFrameFailed = false
        // Load without the HTTP cache and clear WebView's cache, including disk files.
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.clearCache(true)
        // Re-request audio focus before the URL load.
        requestPlaybackAudio()
        // Each URL carries the current time in milliseconds as v, so consecutive loads request
        // different URLs.
        webView.loadUrl(freshTvUrl())
    }

    private fun reloadFresh() {
        if (!::webView.isInitialized || noSignalVisible) return
        if (loadInFlight) return
        if (!pageReady) return
        loadTv()
    }

    private fun showNoSignal() {
        noSignalVisible = true
        noSignal.visibility = View.VISIBLE
        // Focus moves to the "No signal" view so the page stops receiving remote presses.
        noSignal.requestFocus()
        // Removing first keeps a single retry loop when "No signal" is shown again while it is
        // already visible.
        handler.removeCallbacks(retryLoad)
        handler.postDelayed(retryLoad, RETRY_INTERVAL_MS)
    }

    private fun hideNoSignal() {
        noSignalVisible = false
        noSignal.visibility = View.GONE
        handler.removeCallbacks(retryLoad)
        if (::webView.isInitialized) webView.requestFocus()
    }

    private fun handleBack() {
        // Only one JavaScript back round-trip may be pending at a time.
        if (backBusy) return
        // Without a running page nothing can consume Back, so it exits at once.
        if (noSignalVisible || !pageReady || !::webView.isInitialized) {
            exitApp()
            return
        }

        // Let the page consume back (e.g. to close an open panel); otherwise back exits.
        backBusy = true
        try {
            webView.evaluateJavascript(CONSUME_BACK_JS) { raw ->
                backBusy = false
                if (isFinishing) return@evaluateJavascript
                // evaluateJavascript returns the result JSON-encoded, so the page's '1' arrives as
                // "\"1\"". An empty string arrives as "\"\"" and, like null or any other value,
                // exits the app.
                if (raw != "\"1\"" && raw != "1") exitApp()
            }
        } catch (_: Throwable) {
            // The callback will not run after a throw, so the busy flag is cleared here.
            backBusy = false
            exitApp()
        }
    }

    private fun exitApp() {
        pauseWebPlayback()
        finishAndRemoveTask()
    }

    /** Ask the page to pause, then pause the WebView and its timers. */
    private fun pauseWebPlayback() {
        if (!::webView.isInitialized) return
        // Each step is guarded separately, so a failing script still pauses the WebView and its
        // timers.
        try { webView.evaluateJavascript("if(window.mttPause)window.mttPause();", null) } catch (_: Throwable) { }
        try { webView.onPause() } catch (_: Throwable) { }
        try { webView.pauseTimers() } catch (_: Throwable) { }
    }

    private fun resumeWebPlayback() {
        if (!::webView.isInitialized || noSignalVisible) return
        try { webView.evaluateJavascript("if(window.mttResume)window.mttResume();", null) } catch (_: Throwable) { }
    }

    /**
     * Forward a mapped tuning command to the page. The page owns the channel logic.
     */
    private fun sendRemote(command: String) {
        if (!::webView.isInitialized) return
        // Only letters and digits go into the script string.
        val safe = command.filter { it.isLetterOrDigit() }
        if (safe.isEmpty()) return
        runCatching {
            webView.evaluateJavascript("if(window.mttRemote)window.mttRemote('$safe');", null)
        }
        // After a channel change, unlock sound twice while the player settles.
        if (changesChannel(safe)) {
            // The two unlock attempts run 400 ms and 1200 ms after the command is sent.
            handler.postDelayed(::unlockSound, 400)
            handler.postDelayed(::unlockSound, 1200)
        }

    }

    /** Forwarded keys that request a channel change. */
    private fun changesChannel(command: String): Boolean {
        // A single digit 1 through 9 counts as a channel change. "0" alone does not, and neither
        // do "Enter", the left and right arrows or the play and pause keys.
        if (command.length == 1 && command[0] in '1'..'9') return true

        return command in listOf(
            "ArrowUp",
            "ArrowDown",
            "ChannelUp",
            "ChannelDown",
            "PageUp",
            "PageDown",
            "MediaTrackNext",
            "MediaTrackPrevious",
        )
    }

    /**
     * Autoplay policy can hold back audio until the WebView gets a real touch.
     * Dispatch a synthetic ACTION_DOWN → ACTION_UP tap, then ask the page to keep sound on.
     */
    private fun unlockSound() {
        if (!::webView.isInitialized || noSignalVisible || isFinishing) return
        val w = webView.width
        val h = webView.height
        if (w > 0 && h > 0) {
            // The tap lands at half the width and 22% of the height. On a 1920×1080 view that is
            // (960, 237.6). The up event is stamped 40 ms after the down.
            val x = w * 0.5f
            val y = h * 0.22f
            val t = SystemClock.uptimeMillis()
            val down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)
            val up = MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0)
            try {
                webView.dispatchTouchEvent(down)
                webView.dispatchTouchEvent(up)
            } catch (_: Throwable) {
            } finally {
                // Both events are recycled even if dispatch throws.
                down.recycle()
                up.recycle()
            }
        }
        runCatching {
            webView.evaluateJavascript("if(window.mttKeepSound)window.mttKeepSound();", null)
        }
    }

    /** Ask the device audio service for playback focus before web media starts. */
    private fun requestPlaybackAudio() {
        val am = getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                requestPlaybackAudio26(am)
            } else {
                @Suppress("DEPRECATION")
                am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            }
        }
    }

    private fun requestPlaybackAudio26(am: AudioManager) {
        // This repeats the caller's check so the API 26 builders are only reached on 26 and newer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(attrs)
            .build()
        am.requestAudioFocus(request)
    }

    private fun replaceWebView() {
        val oldWebView = webView
        val parent = oldWebView.parent as? FrameLayout ?: return
        // Reinserting at the same child index keeps the stacking order relative to the "No signal"
        // view.
        val index = parent.indexOfChild(oldWebView)
        parent.removeView(oldWebView)
        destroyWebView(oldWebView)
        webView = WebView(this).apply { id = R.id.web }
        parent.addView(webView, index, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        // The new WebView will never report the old load, so both flags are cleared. Otherwise a
        // stale loadInFlight would block loadTv().
        pageReady = false
        loadInFlight = false
        configureWebView(webView)
        // "No signal" covers the new WebView until onPageFinished hides it. When offline, the
        // retry loop takes over.
        showNoSignal()
        if (isOnline()) loadTv()
    }

    private fun destroyWebView(web: WebView) {
        runCatching {
            web.stopLoading()
            web.webChromeClient = null
            // A plain client replaces TvClient so late callbacks from the dying WebView no longer
            // change this activity's state.
            web.webViewClient = WebViewClient()
            web.destroy()
        }
    }

    private fun registerNetwork() {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        connectivity = manager
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        runCatching {
            manager.registerNetworkCallback(request, networkCallback)
            networkRegistered = true
        }.onFailure {
            networkRegistered = false
        }
    }

    private fun unregisterNetwork() {
        if (!networkRegistered) return
        runCatching { connectivity?.unregisterNetworkCallback(networkCallback) }
        networkRegistered = false
    }

    private fun isOnline(): Boolean {
        val manager = connectivity ?: (getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
            ?: return true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            @Suppress("DEPRECATION")
            return manager.activeNetworkInfo?.isConnected == true
        }
        val active = manager.activeNetwork ?: return false
        val caps = manager.getNetworkCapabilities(active) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun enterImmersive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                )
        }
    }

    private inner class AppBridge {
        @JavascriptInterface
        fun exit() {
            // JavascriptInterface methods run on a WebView background thread, so the exit is moved
            // to the UI thread.
            runOnUiThread { exitApp() }
        }
    }

    private inner class TvClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            // A new load clears the failure flag. An error reported after this point sets it again
            // before onPageFinished.
            mainFrameFailed = false
            loadInFlight = true
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            loadInFlight = false
            // onPageFinished also fires after a failed main-frame load, so mainFrameFailed keeps
            // "No signal" up in that case. pageReady is set only on a clean finish while online.
            if (!mainFrameFailed && isOnline()) {
                pageReady = true
                hideNoSignal()
                focusWeb()
            }
        }

        // Older-API error callback: only network-level errors on the tuner page show "No signal".
        @Deprecated("API 21\u201322 only. API 23 and newer uses the WebResourceRequest overload.")
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            // API 23+ gets handled by the WebResourceRequest overload instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return

            val url = failingUrl ?: return
            val isTvUrl = url.startsWith("https://tuner.example/tv")
            if (!isTvUrl) return
            val isNetworkError = errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                errorCode == WebViewClient.ERROR_CONNECT ||
                errorCode == WebViewClient.ERROR_TIMEOUT ||
                errorCode == WebViewClient.ERROR_IO ||
                errorCode == WebViewClient.ERROR_UNKNOWN
            if (isNetworkError) {
                mainFrameFailed = true
                pageReady = false
                loadInFlight = false
                showNoSignal()
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (!request.isForMainFrame) return
            mainFrameFailed = true
            pageReady = false
            loadInFlight = false
            showNoSignal()
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            // An HTTP error status on the main page counts as no signal.
            if (request.isForMainFrame && errorResponse.statusCode >= 400) {
                mainFrameFailed = true
                pageReady = false
                loadInFlight = false
                showNoSignal()
            }
        }

        // Never proceed past a TLS error.
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            handler?.cancel()
        }

        // Keep the TV wrapper inside the player origin; other main-frame navigations are blocked.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if (!request.isForMainFrame) return false
            val url = request.url?.toString() ?: return false
            return !url.startsWith("https://tuner.example/tv")
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // Returning true means this wrapper handled a renderer death; the old WebView
            // is replaced instead of reused.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) handler.post { replaceWebView() }
            // Returning true keeps the app process alive after the renderer dies, and the dead
            // WebView must not be used again. The replacement is posted so the WebView is not
            // destroyed inside its own callback.
            return true
        }
    }

    companion object {
        private const val TV_URL = "https://tuner.example/tv/?app=androidtv"
        private fun freshTvUrl(): String =
            "$TV_URL&v=${System.currentTimeMillis()}"

        // Delay before a network loss is confirmed and "No signal" is shown.
        private const val OFFLINE_CONFIRM_MS = 1500L

        // Interval of the retry loop while "No signal" is visible.
        private const val RETRY_INTERVAL_MS = 4000L

        // Delay of the second page resume after returning from the background.
        private const val RESUME_RETRY_MS = 400L

        /**
         * The script yields '1' only when window.mttConsumeBack exists and returns a truthy value.
         * A missing function or a thrown error yields ''.
         */
        private val CONSUME_BACK_JS =
            "(function(){try{return window.mttConsumeBack&&window.mttConsumeBack()?'1':'';}catch(e){return '';}})()"

        /** Map remote keycodes to tuner commands. */
        private fun commandFor(keyCode: Int): String? = when (keyCode) {
            // Numbers on main remote (7..16) and numpad (144..153).
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> (keyCode - KeyEvent.KEYCODE_0).toString()
            in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 ->
                (keyCode - KeyEvent.KEYCODE_NUMPAD_0).toString()

            // For example, KEYCODE_5 (12) maps to "5" and KEYCODE_NUMPAD_3 (147) maps to "3".
            KeyEvent.KEYCODE_DPAD_UP -> "ArrowUp"
            KeyEvent.KEYCODE_DPAD_DOWN -> "ArrowDown"
            KeyEvent.KEYCODE_DPAD_LEFT -> "ArrowLeft"
            KeyEvent.KEYCODE_DPAD_RIGHT -> "ArrowRight"

            KeyEvent.KEYCODE_CHANNEL_UP -> "ChannelUp"
            KeyEvent.KEYCODE_CHANNEL_DOWN -> "ChannelDown"

            KeyEvent.KEYCODE_PAGE_UP -> "PageUp"
            KeyEvent.KEYCODE_PAGE_DOWN -> "PageDown"

            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> "Enter"

            // Letter commands are lower case and pass the letter-and-digit filter in sendRemote
            // unchanged.
            KeyEvent.KEYCODE_F -> "f"
            KeyEvent.KEYCODE_M -> "m"
            KeyEvent.KEYCODE_G -> "g"

            KeyEvent.KEYCODE_MEDIA_PLAY -> "MediaPlay"
            KeyEvent.KEYCODE_MEDIA_PAUSE -> "MediaPause"
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> "MediaPlayPause"
            KeyEvent.KEYCODE_MEDIA_STOP -> "MediaStop"
            KeyEvent.KEYCODE_MEDIA_NEXT -> "MediaTrackNext"
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> "MediaTrackPrevious"
            KeyEvent.KEYCODE_VOLUME_MUTE, KeyEvent.KEYCODE_MUTE -> "AudioVolumeMute"

            else -> null
        }

        /** Commands that are sent again while the key is held. */
        private fun isRepeatCommand(command: String): Boolean = command in listOf(
            "ArrowUp", "ArrowDown", "ArrowLeft", "ArrowRight",
            "ChannelUp", "ChannelDown",
            "PageUp", "PageDown",
        )
    }
}
