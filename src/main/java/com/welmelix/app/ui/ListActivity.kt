/*
 * Renders one RecyclerView screen whose rows depend on the "what" extra, all fed through a single
 * LineAdapter. onCreate binds the shared toolbar, list and swipe layout, then hands off to one of
 * three setup methods. Each sets the toolbar title, menu and refresh behaviour, then maps its data
 * into Line rows with submit and toggles the empty placeholder. Transfers and inbox re-render from
 * observed values. Devices fetches through Ui.io and fetches again after a revoke. The toolbar and
 * swipe fields must be assigned in onCreate before any setup method touches them.
 */
package com.welmelix.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welmelix.app.R
import com.welmelix.app.core.FeedItem
import com.welmelix.app.data.Inbox
import com.welmelix.app.data.Session
import com.welmelix.app.data.Transfer
import com.welmelix.app.data.Transfers
import com.welmelix.app.work.FeedWorker
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Full-screen list showing one of three surfaces, picked by the "what" extra:
 *  - "transfers" — live upload / download queue
 *  - "inbox"     — notifications feed with pull-to-refresh
 *  - "devices"   — active devices with revoke
 */
class ListActivity : AppCompatActivity() {

    private val adapter = LineAdapter()
    /**
     * This is a getter, so the extra is read again on every access. A missing extra, or any value
     * other than "inbox" or "devices", falls through to the transfers surface in onCreate.
     */
    private val what get() = intent.getStringExtra("what") ?: "transfers"
    private lateinit var toolbar: MaterialToolbar
    private lateinit var swipe: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Returning before setContentView leaves toolbar and swipe unassigned, so nothing after
        // this point may run for a signed-out user.
        if (!Session.signedIn) { finish(); return }
        setContentView(R.layout.activity_list)
        toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        val list = findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        Ui.plainFocus(list)
        Ui.insets(list, bottom = true)

        swipe = findViewById(R.id.swipe)
        swipe.setColorSchemeResources(R.color.brand)
        swipe.setProgressBackgroundColorSchemeResource(R.color.card)

        when (what) {
            "inbox" -> inbox()
            "devices" -> devices()
            else -> transfers()
        }
    }

    /**
     * When on is false only the container is hidden; the art and texts from the last visible state
     * stay in the views.
     */
    private fun empty(on: Boolean, art: Int, title: Int, text: Int) {
        findViewById<View>(R.id.empty).isVisible = on
        if (!on) return
        findViewById<ImageView>(R.id.emptyArt).setImageResource(art)
        findViewById<TextView>(R.id.emptyTitle).setText(title)
        findViewById<TextView>(R.id.emptyText).setText(text)
    }

    // ---- Transfers: live local queue ----

    private fun transfers() {
        toolbar.setTitle(R.string.nav_transfers)
        // The queue is pushed live, so pull-to-refresh has nothing to fetch and is switched off
        // here only; the other surfaces leave it as the layout sets it.
        swipe.isEnabled = false
        toolbar.menu.add(0, 1, 0, R.string.transfers_clear)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        // The listener ignores which item was tapped, which is fine while item 1 is the only menu
        // entry.
        toolbar.setOnMenuItemClickListener { Transfers.clearFinished(); true }
        // Each emission rebuilds every row from the full list rather than patching single entries.
        Transfers.live.observe(this) { show(it) }
    }

    private fun show(list: List<Transfer>) {
        val ok = ContextCompat.getColor(this, R.color.ok)
        val danger = ContextCompat.getColor(this, R.color.danger)
        val brand = ContextCompat.getColor(this, R.color.brand)
        // The list is reversed, so the last entry of Transfers.live appears at the top.
        adapter.submit(list.reversed().map { t ->
            val upload = t.kind == "upload"
            // The else branch covers "failed" and any unrecognised state, showing the stored error
            // or a generic message when it is empty.
            val sub = when (t.state) {
                "done" -> (if (upload) getString(R.string.transfer_uploaded)
                    else if (t.kind == "offline") getString(R.string.offline_ready)
                    else getString(R.string.transfer_downloaded)) +
                    " · " + Ui.size(this, t.bytes)
                "running" -> if (t.bytes > 0)
                    // Multiplying before dividing keeps integer division from turning every
                    // partial value into 0. The clamp caps overshoot, so 3000 done of 2000 gives
                    // 150 and shows as 100.
                    getString(R.string.transfer_percent, (t.done * 100 / t.bytes).toInt().coerceIn(0, 100), Ui.size(this, t.bytes))
                    else getString(R.string.transfer_working)
                "cancelled" -> getString(R.string.cancelled)
                "queued" -> getString(R.string.transfer_waiting)
                else -> t.error.ifEmpty { getString(R.string.error_generic) }
            }
            // The "offline" kind is not "upload", so in-flight offline items get the download
            // icon.
            val icon = when (t.state) {
                "done" -> R.drawable.ic_check_circle
                "failed" -> R.drawable.ic_cloud_off
                else -> if (upload) R.drawable.ic_upload else R.drawable.ic_download
            }
            val tone = when (t.state) {
                "done" -> ok; "failed" -> danger; else -> brand
            }
            if (t.finished && t.state != "done") {
                // finished without success: offer a retry
                Line(icon, t.name, sub,
                    progress = -1,
                    moreIcon = R.drawable.ic_refresh,
                    moreLabel = getString(R.string.retry), tint = tone,
                    more = { Transfers.retry(t.id) })
            } else if (t.finished) {
                // Successfully finished items get no trailing action.
                Line(icon, t.name, sub, tint = tone)
            } else {
                // Progress uses the 0 to 100 scale of Line, so 512 of 2048 bytes gives 25. A running item
                // of unknown size gets 0, and every other unfinished state gets -1.
                val prog = if (t.state == "running" && t.bytes > 0)
                    ((t.done * 100) / t.bytes).toInt().coerceIn(0, 100)
                else if (t.state == "running") 0 else -1
                // Any unfinished state, queued or running, offers cancel. Retry is only reachable
                // after the item finishes.
                Line(icon, t.name, sub, progress = prog, tint = tone,
                    moreIcon = R.drawable.ic_close,
                    moreLabel = getString(R.string.cancel),
                    more = { Transfers.cancel(t.id) })
            }
        })
        // Emptiness is judged on the incoming list, so an empty emission from the queue brings the
        // placeholder back.
        empty(list.isEmpty(), R.drawable.ill_folder,
            R.string.empty_transfers_title, R.string.empty_transfers)
    }

    // ---- Inbox: notifications feed with pull-to-refresh ----

    private fun inbox() {
        toolbar.setTitle(R.string.notifications)
        toolbar.menu.add(0, 1, 0, R.string.mark_all_read)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        // The list is redrawn right away instead of waiting for the unread observer, so the unread
        // markers clear at once.
        toolbar.setOnMenuItemClickListener {
            Inbox.markAllRead(); showInbox(); true
        }
        swipe.setOnRefreshListener {
            // Both callbacks stop the spinner, so it never stays spinning whichever way the fetch
            // ends. Only the non-error callback redraws the list.
            Ui.io(this, this, { FeedWorker.fetch(this) },
                { swipe.isRefreshing = false; Ui.toast(this, it) },
                { swipe.isRefreshing = false; showInbox() })
        }
        // Stored items are shown first, before any refresh is requested.
        showInbox()
        // re-render when the unread count changes
        Inbox.unread.observe(this) { showInbox() }
    }

    private fun showInbox() {
        val items = Inbox.all()
        val brand = ContextCompat.getColor(this, R.color.brand)
        adapter.submit(items.map { f ->
            val icon = when {
                // The case-insensitive title match is checked before the type, so a "news" item
                // whose title mentions shared still gets the people icon.
                f.title.contains("shared", true) -> R.drawable.ic_people
                f.type == "news" -> R.drawable.ic_upgrade
                else -> R.drawable.ic_bell
            }
            // The body is cut to 160 characters and empty parts are dropped. A blank body with a
            // date yields just the date, with no leading newline.
            Line(icon, f.title,
                listOf(f.body.take(160), f.date).filter { it.isNotEmpty() }.joinToString("\n"),
                tint = brand,
                unread = Inbox.isUnread(f),
                click = { open(f) })
        })
        empty(items.isEmpty(), R.drawable.ill_inbox, R.string.empty_inbox_title, R.string.empty_inbox)
    }

    private fun open(f: FeedItem) {
        // opening an item counts as reading the whole feed
        Inbox.markAllRead()
        val url = f.url
        // The order matters: a URL holding both "#shared" and "#files" opens the shared screen. An
        // empty URL is routed to files rather than opened as a link. The flags bring an existing
        // MainActivity forward instead of stacking a new copy.
        when {
            url.contains("#shared") -> startActivity(
                Intent(this, MainActivity::class.java).putExtra("screen", "shared")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            url.contains("#files") || url.isEmpty() -> startActivity(
                Intent(this, MainActivity::class.java).putExtra("screen", "files")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            else -> Ui.openUrl(this, url)
        }
    }

    // ---- Devices: limit note and revoke ----

    private fun devices() {
        toolbar.setTitle(R.string.account_devices)
        // Only the first load shows the busy view; later pulls rely on the swipe spinner.
        swipe.setOnRefreshListener { loadDevices() }
        findViewById<View>(R.id.busy).isVisible = true
        loadDevices()
    }

    private fun loadDevices() {
        // Both outcomes clear the busy view and the spinner. Failure also shows a toast and leaves
        // the previous rows in place.
        Ui.io(this, this, { Session.api.devices() },
            {
                findViewById<View>(R.id.busy).isVisible = false
                swipe.isRefreshing = false
                Ui.toast(this, it)
            },
            { d ->
                findViewById<View>(R.id.busy).isVisible = false
                swipe.isRefreshing = false
                findViewById<TextView>(R.id.listNote).apply {
                    isVisible = true
                    // A positive limit shows usage against it, such as 3 of 5. Zero or less means
                    // no limit is reported, so the plain note is shown.
                    text = if (d.maxDevices > 0)
                        getString(R.string.devices_note_max, d.devices.size, d.maxDevices)
                    else getString(R.string.devices_note)
                }
                val brand = ContextCompat.getColor(this, R.color.brand)
                adapter.submit(d.devices.map { dev ->
                    val friendly = name(dev.platform) + (if (dev.appVersion.isNotEmpty()) " " + dev.appVersion else "")
                    val when_ = if (dev.current) getString(R.string.device_this)
                    else getString(R.string.device_seen, dev.lastSeen)
                    // Empty parts are dropped before joining, so a device without a user name
                    // shows only the platform text and the seen text.
                    val sub = listOf(friendly, when_, dev.userName)
                        .filter { it.isNotEmpty() }.joinToString(" · ")
                    // Any platform other than android or windows, including an empty one, gets the
                    // globe icon.
                    val icon = when (dev.platform) {
                        "android", "windows" -> R.drawable.ic_devices
                        else -> R.drawable.ic_globe
                    }
                    // The current device, and every device when canManage is false, gets a null
                    // action; the icon and label are still passed.
                    Line(icon, dev.name.ifEmpty { name(dev.platform) }, sub,
                        tint = brand,
                        moreIcon = R.drawable.ic_logout,
                        moreLabel = getString(R.string.device_revoke),
                        more = if (dev.current || !d.canManage) null else {
                            {
                                // Revocation needs confirmation first. Success reloads the whole
                                // list so the device disappears; failure only shows a toast.
                                MaterialAlertDialogBuilder(this)
                                    .setTitle(R.string.device_revoke)
                                    .setMessage(getString(R.string.device_revoke_sure, dev.name))
                                    .setPositiveButton(R.string.device_revoke) { _, _ ->
                                        Ui.io(this, this, { Session.api.deviceRevoke(dev.id) },
                                            { Ui.toast(this, it) },
                                            { loadDevices() })
                                    }
                                    .setNegativeButton(R.string.cancel, null)
                                    .show()
                            }
                        })
                })
            })
    }

    /**
     * Unknown or empty platform strings fall back to the web label, matching the globe icon chosen
     * above.
     */
    private fun name(p: String) = getString(
        when (p) {
            "android" -> R.string.platform_android
            "windows" -> R.string.platform_windows
            else -> R.string.platform_web
        })
}
