/*
 * Initializes notification channels and the data singletons when the process starts, schedules the
 * camera-upload and feed workers if a user is signed in, and runs a coroutine loop only while the
 * app is in the foreground. A process lifecycle observer starts that loop on start and cancels it
 * on stop. The loop sends stats pings and, while signed in, fetches the feed, each on its own
 * deadline. The `started` flag outlives each loop, so once a ping has finished, every later ping,
 * including those in later foreground sessions, is a heartbeat.
 */
package com.welmelix.app

import android.app.Application
import android.content.res.Configuration
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ProcessLifecycleOwner
import com.welmelix.app.data.Inbox
import com.welmelix.app.data.Offline
import com.welmelix.app.data.Session
import com.welmelix.app.data.Stats
import com.welmelix.app.data.Transfers
import com.welmelix.app.work.CameraUploadWorker
import com.welmelix.app.work.FeedWorker
import com.welmelix.app.work.Notify
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min

class App : Application() {

    /** Foreground loop sending stats pings and refreshing the feed. */
    private var loop: Job? = null
    private var started = false

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Session.refreshLanguage()
    }

    override fun onCreate() {
        super.onCreate()
        Notify.channels(this)
        Session.init(this)
        Offline.init(this)
        Inbox.init(this)
        Transfers.init(this)
        // Reads Session state, so it must come after Session.init above.
        if (Session.signedIn) {
            CameraUploadWorker.schedule(this)
            FeedWorker.schedule(this)
        }
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // App foregrounded: send `start` now, then keep sending `heartbeat`
                // every Stats.interval seconds until the app leaves the foreground.
                loop?.cancel()
                loop = owner.lifecycleScope.launch {
                    // Both deadlines start at zero, so the first pass pings and fetches at once.
                    var heartbeatAt = 0L
                    var feedAt = 0L
                    while (isActive) {
                        val now = System.currentTimeMillis()
                        if (now >= heartbeatAt) {
                            val ev = if (started) "heartbeat" else "start"
                            withContext(Dispatchers.IO) { Stats.ping(ev) }
                            started = true
                            val iv = Stats.interval
                            // The deadline is measured after the ping returns, so with an interval
                            // of 60 and a 2-second ping, pings are about 62 seconds apart.
                            heartbeatAt = System.currentTimeMillis() + iv * 1000L
                        }
                        // Refresh the feed on its own interval while signed in.
                        if (Session.signedIn && now >= feedAt) {
                            withContext(Dispatchers.IO) {
                                // A failing fetch is swallowed so it cannot end the loop, and
                                // feedAt still advances, so the next try waits a full feed
                                // interval.
                                try { FeedWorker.fetch(this@App) } catch (e: Exception) {}
                            }
                            feedAt = System.currentTimeMillis() + Session.server.feedInterval * 1000L
                        }
                        // Sleep until whichever tick is next, but at least 5 seconds.
                        val next = if (Session.signedIn) feedAt else Long.MAX_VALUE
                        // With the heartbeat due in 60 s and the feed in 20 s, this sleeps 20 s;
                        // if both are overdue, the difference is negative and it sleeps 5 s.
                        delay(max(5_000L, min(heartbeatAt, next) - System.currentTimeMillis()))
                    }
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                loop?.cancel()
                loop = null
            }
        })
    }
}
