/*
 * Creates the app's notification channels and builds and posts its notifications. On Android O and
 * later, a notification posted to a channel that was never created is not shown, so channels must
 * run before any post. feed and message build auto-cancelling notifications with a tap intent,
 * either their own or one from openApp, and hand them to show. progress returns an ongoing
 * Notification with a 0–1000 bar; for example, done 3 of total 8 gives 375, and a total of 0 or
 * less gives an indeterminate bar. Callers post that notification themselves or pass it to
 * foreground.
 */
package com.welmelix.app.work

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.ForegroundInfo
import com.welmelix.app.R
import com.welmelix.app.ui.MainActivity

/**
 * Notification channels and the messages this app posts: transfer progress,
 * finished-work messages, feed items and the camera nudge.
 */
object Notify {
    const val CH_UPDATES = "updates"
    const val CH_TRANSFER = "transfers"
    const val CH_DONE = "done"
    const val CH_CAMERA = "camera"

    // fixed ids, so a notification of the same kind is updated in place
    const val ID_TRANSFER = 1
    const val ID_SUMMARY = 3
    const val ID_PROBLEM = 4
    const val ID_CAMERA = 2
    const val ID_FEED = 1000   // base for per-item feed ids

    /**
     * Channels exist only from API 26. Creating a channel whose id already exists only updates its
     * name and description, so repeat calls add nothing new.
     */
    fun channels(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CH_UPDATES, ctx.getString(R.string.channel_updates), NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = ctx.getString(R.string.channel_updates_text) })
        nm.createNotificationChannel(
            NotificationChannel(CH_TRANSFER, ctx.getString(R.string.channel_transfers), NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(
            NotificationChannel(CH_DONE, ctx.getString(R.string.channel_done), NotificationManager.IMPORTANCE_DEFAULT))
        nm.createNotificationChannel(
            NotificationChannel(CH_CAMERA, ctx.getString(R.string.channel_camera), NotificationManager.IMPORTANCE_LOW))
    }

    /** One feed item; tapping opens the inbox. */
    fun feed(ctx: Context, id: Long, title: String, text: String) {
        val intent = Intent(ctx, MainActivity::class.java)
            .putExtra("screen", "inbox")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Folds the item id into a fixed range: id 123456 gives 1000 + 23456 = 24456. Ids that
        // differ by a multiple of 100000 share a notification and replace each other.
        val notifId = (ID_FEED + id % 100000).toInt()
        // The request code is the notification id, so each item gets its own PendingIntent instead
        // of sharing and overwriting one.
        val pi = PendingIntent.getActivity(ctx, notifId, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(ctx, CH_UPDATES)
            .setSmallIcon(R.drawable.ic_stat_sync)
            .setColor(ContextCompat.getColor(ctx, R.color.brand_fixed))
            .setContentTitle(title).setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true).setContentIntent(pi)
            .build()
        show(ctx, notifId, n)
    }

    fun openApp(ctx: Context, screen: String): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java)
            .putExtra("screen", screen)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // A request code per screen keeps one PendingIntent per screen, and FLAG_UPDATE_CURRENT
        // refreshes its extras.
        return PendingIntent.getActivity(ctx, screen.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /** Ongoing progress notification; an unknown total shows an indeterminate bar. */
    fun progress(ctx: Context, channel: String, title: String, text: String, done: Long, total: Long, screen: String): Notification =
        NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_stat_sync)
            .setColor(ContextCompat.getColor(ctx, R.color.brand_fixed))
            .setContentTitle(title).setContentText(text)
            .setOngoing(true).setOnlyAlertOnce(true)
            .setProgress(1000, if (total > 0) (done * 1000 / total).toInt().coerceIn(0, 1000) else 0, total <= 0)
            .setContentIntent(openApp(ctx, screen))
            .build()

    fun show(ctx: Context, id: Int, n: Notification) {
        // A SecurityException from notify is dropped, so callers carry on and no notification is
        // shown.
        try { ctx.getSystemService(NotificationManager::class.java).notify(id, n) } catch (_: SecurityException) {}
    }

    /** One-shot message. Tapping opens `screen`, unless `open` is given. */
    fun message(ctx: Context, id: Int, title: String, text: String, screen: String, open: PendingIntent? = null) {
        // Uses the done channel, and the given open intent wins over screen.
        val n = NotificationCompat.Builder(ctx, CH_DONE)
            .setSmallIcon(R.drawable.ic_stat_sync)
            .setColor(ContextCompat.getColor(ctx, R.color.brand_fixed))
            .setContentTitle(title).setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true).setContentIntent(open ?: openApp(ctx, screen))
            .build()
        show(ctx, id, n)
    }

    fun foreground(id: Int, n: Notification): ForegroundInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            /**
             * The constructor that takes a service type exists only from API 29, so older versions
             * use the two-argument one.
             */
            ForegroundInfo(id, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ForegroundInfo(id, n)
}
