package com.welmelix.app.data

import android.os.Build
import com.welmelix.app.core.ApiClient
import java.util.Locale

/**
 * Aggregate statistics. If the server permits, the app sends a ping with a
 * random install id, app version, OS version, architecture and language.
 * The "install" event is sent once per installation. The ping is
 * best-effort; errors are ignored.
 */
object Stats {
    // Cadence hint from the server (seconds).
    @Volatile var interval = 120
        private set

    fun os() = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})".take(60)
    fun arch() = (Build.SUPPORTED_ABIS.firstOrNull() ?: "").take(12)
    fun lang() = Locale.getDefault().toLanguageTag().take(12)

    /** Ping if the server's stats setting allows it (the install event is always sent once). Never call from the main thread. */
    fun ping(event: String) {
        // Returns only when stats are off and the install event was already sent, so the install
        // ping still goes out with stats off.
        if (!Session.server.statsOn && Session.installSent) return
        try {
            val api = ApiClient(Session.base(), Session.api.token, Session.agent())
            // A single attempt is enough for a best-effort ping.
            api.retries = 0
            // Read once, so the event choice and the flag update agree.
            val installSent = Session.installSent
            val ev = if (installSent) event else "install"
            val secs = api.appstatsPing(
                Session.installId, ev, "1.0.0".substringBefore("-"),
                os(), arch(), lang()
            )
            // A negative answer backs off to 60 min.
            interval = if (secs >= 0) secs.coerceIn(30, 3600) else 3600
            // Set only after the call succeeds; on failure the next ping is sent as "install"
            // again.
            if (!installSent) Session.installSent = true
        } catch (_: Exception) { /* best effort */ }
    }
}
