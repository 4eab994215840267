package com.welmelix.app.ui

import android.view.View
import android.view.ViewTreeObserver

/** Holds back drawing of [content] until the time [until] has passed, re-checking every 100ms. */
class SplashPreDrawListener(
    private val until: Long,
    private val content: View,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (System.currentTimeMillis() < until) {
            // Returning false cancels this frame. The delayed invalidate forces another pre-draw
            // check; without it nothing may redraw to release the hold.
            content.postDelayed({ content.invalidate() }, 100)
            return false
        }
        // Once released, later frames skip the time check.
        content.viewTreeObserver.removeOnPreDrawListener(this)
        return true
    }
}
