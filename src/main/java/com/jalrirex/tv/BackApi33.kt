package com.jalrirex.tv

import android.app.Activity
import android.os.Build
import android.window.OnBackInvokedDispatcher

/**
 * Routes the system back action to [onBack] through the activity's OnBackInvokedDispatcher.
 * Does nothing below API 33.
 */
object BackApi33 {
    fun install(activity: Activity, onBack: Runnable) {
        // onBackInvokedDispatcher exists only from API 33, so older devices must return before
        // touching it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        activity.onBackInvokedDispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT,
        ) {
            onBack.run()
        }
    }
}
