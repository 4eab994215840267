package com.welmelix.app.work

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Typeface
import android.os.Looper
import android.os.SystemClock
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.welmelix.app.Harness
import com.welmelix.app.R
import com.welmelix.app.data.Inbox
import com.welmelix.app.data.Session
import com.welmelix.app.data.Stats
import com.welmelix.app.ui.AboutActivity
import com.welmelix.app.ui.ListActivity
import com.welmelix.app.ui.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The feed into the inbox, its notifications and bell, and the stats pings of the app's foreground loop. */
@RunWith(RobolectricTestRunner::class)
class FeedStatsTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The events the stand-in got from this installation, oldest first. */
    private fun events() = synchronized(Harness.server.pings) {
        Harness.server.pings.filter { it.installId == Session.installId }.map { it.event }
    }

    private fun bellDot(main: MainActivity): View = main.findViewById<View>(R.id.bellDot)

    private fun item(a: Activity, title: Int): MenuItem = a.findViewById<MaterialToolbar>(R.id.toolbar).menu.let { m ->
        (0 until m.size()).map { m.getItem(it) }.first { it.title == a.getString(title) }
    }

    /**
     * Drags the list down past the swipe's distance. The spinner's animation, which then hands the
     * pull to the screen's refresh listener, never ends under Robolectric, so the listener is run here.
     */
    private fun pull(a: Activity) {
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipe)
        val t = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 50f, MotionEvent.ACTION_MOVE to 80f,
                MotionEvent.ACTION_MOVE to 900f, MotionEvent.ACTION_UP to 900f)) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        }
        assertTrue(swipe.isRefreshing)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        Harness.waitFor { !swipe.isRefreshing }
    }

    private fun feedNotifications(nm: NotificationManager) =
        shadowOf(nm).allNotifications.filter { it.channelId == Notify.CH_UPDATES }

    @Test
    fun aFolderSharedWithTheAccountReachesTheInboxAndANotificationOnce() {
        val app = Harness.boot()
        val owner = Harness.account("Olga")
        Harness.server.account(owner)!!.features["shared_folders"] = true
        val me = Harness.signIn()
        FeedWorker.fetch(app)   // the fetch after sign-in: nothing yet, and the feed's position is kept
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertEquals(View.GONE, bellDot(main).visibility)

        item(main, R.string.notifications).actionView!!.performClick()
        val inbox = Robolectric.buildActivity(ListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        Harness.waitFor { main.getString(R.string.empty_inbox_title) in Harness.texts(inbox.window.decorView) }

        val owners = Session.client(Session.client().login(owner, Harness.PASSWORD, Session.device()).token)
        owners.shareAdd(owners.mkdir("p", 0, "Holidays").id, me, "viewer")
        pull(inbox)
        val list = inbox.findViewById<RecyclerView>(R.id.list)
        Harness.waitFor { list.childCount == 1 }
        val title = list.getChildAt(0).findViewById<TextView>(R.id.lineTitle)
        assertEquals("A folder was shared with you", title.text.toString())
        assertEquals(Typeface.DEFAULT_BOLD, title.typeface)
        Harness.waitFor { bellDot(main).visibility == View.VISIBLE }

        val nm = app.getSystemService(NotificationManager::class.java)
        val n = feedNotifications(nm).single()
        assertNotNull(nm.getNotificationChannel(n.channelId))
        assertEquals("A folder was shared with you", n.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("\"Holidays\""))

        // Mark all read: the row and the bell clear.
        inbox.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(item(inbox, R.string.mark_all_read).itemId, 0)
        Harness.waitFor { bellDot(main).visibility == View.GONE }
        assertEquals(Typeface.DEFAULT, list.getChildAt(0).findViewById<TextView>(R.id.lineTitle).typeface)
        assertEquals(0, Inbox.unread.value)

        // A second fetch adds nothing.
        FeedWorker.fetch(app)
        idle()
        assertEquals(1, Inbox.all().size)
        assertEquals(0, Inbox.unread.value)
        assertEquals(1, feedNotifications(nm).size)

        // The notification's tap opens MainActivity, which opens the inbox.
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        val opened = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        val next = shadowOf(opened).nextStartedActivity
        assertEquals(ListActivity::class.java.name, next.component!!.className)
        assertEquals("inbox", next.getStringExtra("what"))
    }

    /**
     * Instrumenting App lets its loop read Robolectric's clock, so idleFor brings the heartbeat due,
     * and gives this test a sandbox of its own: ProcessLifecycleOwner is one per sandbox, and other
     * tests' Apps stay registered on it and leave it started.
     */
    @Test
    @Config(instrumentedPackages = ["com.welmelix.app.App"])
    fun foregroundsSendInstallInPlaceOfStartThenHeartbeats() {
        Harness.boot()
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup()
        Harness.waitFor { events() == listOf("install") }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Stats.interval.toLong()))
        Harness.waitFor { events() == listOf("install", "heartbeat") }

        // Back in the foreground later: the process already sent its start (as install).
        about.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        about.start().resume()
        Harness.waitFor { events() == listOf("install", "heartbeat", "heartbeat") }
    }

    @Test
    fun statsOffSendsOnlyTheInstallPing() {
        Harness.boot()
        Harness.server.statsOff = true
        try {
            Harness.signIn()
            Stats.ping("start")
            Stats.ping("heartbeat")
            assertEquals(listOf("install"), events())
            assertEquals(3600, Stats.interval)
        } finally {
            Harness.server.statsOff = false
        }
    }
}
