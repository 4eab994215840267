package com.welmelix.app.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.welmelix.app.core.ApiException
import com.welmelix.app.data.Inbox
import com.welmelix.app.data.Session
import com.welmelix.app.data.Stats
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Periodic background fetch: about every 30 min, when a network is available,
 * fetch the feed, refresh the cached plan/server info, store new items in the
 * inbox and notify about the most recent few.
 */
class FeedWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Success rather than retry, so a signed-out run ends quietly instead of entering backoff;
        // the periodic schedule stays in place.
        if (!Session.signedIn) return@withContext Result.success()   // logged out: nothing to do
        // Sent before the fetch, so it is counted even when the fetch then fails.
        Stats.ping("heartbeat")
        try {
            fetch(applicationContext)
            Result.success()
        } catch (e: ApiException) {
            // auth failure won't get better by retrying
            if (e.isAuth()) Result.success() else Result.retry()
        } catch (e: Exception) {
            Result.retry()   // anything else: let WorkManager retry
        }
    }

    companion object {
        private const val PERIODIC = "feed"

        /** Fetch once and apply: cache plan/server, take new items, post the few we should. */
        fun fetch(ctx: Context) {
            val feed = Session.api.feed("1.0.0")
            feed.plan?.let { Session.updatePlan(it, null) }
            feed.server?.let { Session.updateServer(it, null) }
            val fresh = Inbox.take(feed)
            if (Session.notifyOn) {
                // only the five most recent; an empty body falls back to the title
                fresh.takeLast(5).forEach { Notify.feed(ctx, it.id, it.title, it.body.ifEmpty { it.title }) }
            }
        }

        /** Idempotent: an already scheduled periodic fetch is kept. */
        fun schedule(ctx: Context) {
            // WorkManager runs periodic work no more often than every 15 minutes, so 30 is within
            // range.
            val req = PeriodicWorkRequest.Builder(FeedWorker::class.java, 30, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves the existing period and its next run alone, so calling this on every
            // start never pushes a fetch back.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, req)
        }

        /** One-off fetch, so fresh news doesn't wait for the periodic run; a pending one is kept. */
        fun now(ctx: Context) {
            val req = OneTimeWorkRequest.Builder(FeedWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // A unique name separate from the periodic one, so the one-off and the periodic work
            // never replace each other.
            WorkManager.getInstance(ctx).enqueueUniqueWork("feed-now", ExistingWorkPolicy.KEEP, req)
        }
    }
}
