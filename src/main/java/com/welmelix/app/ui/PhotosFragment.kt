/*
 * Shows a paged photo and video timeline as a grid, split under month or day headers, with
 * long-press multi-select for sharing and deleting and a bottom sheet that controls camera upload.
 * Data flows from load() and more() into the lists all, taken and kinds, and rebuild() then turns
 * the visible entries into a Row list that TimelineAdapter draws. loadSeq ties every asynchronous
 * result to the load that started it, so stale pages are dropped. The selection lives in an id set
 * that survives reloads, and selectionChanged() keeps the back callback, the toolbar and the tiles
 * in step with it. The camera sheet and the first timeline row both read Session's camera
 * settings, and render() refreshes them after each change.
 */
package com.welmelix.app.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.welmelix.app.R
import com.welmelix.app.core.ApiException
import com.welmelix.app.core.CancelledException
import com.welmelix.app.core.Downloader
import com.welmelix.app.core.Entry
import com.welmelix.app.data.Offline
import com.welmelix.app.data.Session
import com.welmelix.app.data.Thumbs
import com.welmelix.app.data.Transfers
import com.welmelix.app.work.CameraUploadWorker
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.progressindicator.LinearProgressIndicator

import java.io.File
import java.util.Calendar

/**
 * The Photos tab: one timeline across every photo and video the server has,
 * grouped by month or by day, with multi-select share and delete and the
 * camera upload sheet.
 *
 * `photos()` delivers the pages together with capture times and kinds. When
 * the server reports it as `disabled`, the tab falls back to the pictures
 * from `recent()`.
 */
class PhotosFragment : Fragment(R.layout.fragment_photos), BackHandler {

    /**
     * Created with the fragment, before any view exists, so the span lookup and scroll listener
     * set up in onViewCreated can query it directly.
     */
    private val adapter = TimelineAdapter()

    private lateinit var toolbar: MaterialToolbar
    private lateinit var busy: LinearProgressIndicator
    private lateinit var grid: RecyclerView

    /** Everything loaded so far, in server order. */
    private val all = ArrayList<Entry>()
    /** id -> capture time in milliseconds, where the server knows one. */
    private val taken = HashMap<Long, Long>()
    /** id -> "video" for the entries the server reports as videos. */
    private val kinds = HashMap<Long, String>()
    /**
     * Server cursor for the next page; each arriving page replaces it, and more() passes it to
     * photos().
     */
    private var cursor = ""
    /**
     * True while the server reports further pages; it gates both the scroll prefetch and the
     * trailing spinner row.
     */
    private var hasMore = false
    /** Load token: a slow first page must not overwrite a newer one. */
    private var loadSeq = 0
    /**
     * Set while a first or next page is in flight; the scroll listener skips while it is true, and
     * rebuild() holds back the empty state until it clears.
     */
    private var loading = false

    /** Selected ids. A Set outlives list refreshes; positions do not. */
    private val selected = LinkedHashSet<Long>()
    /**
     * Back callback registered in onViewCreated; it is enabled only while the selection is
     * non-empty, so otherwise back falls through to other handlers.
     */
    private var selectionCallback: OnBackPressedCallback? = null

    // Camera upload sheet, only set while it is open.
    private var camSheet: BottomSheetDialog? = null
    /**
     * Root of the open camera sheet; render() touches the sheet only when this is non-null, which
     * also guards the lateinit sheet views below, assigned alongside it in openCamera().
     */
    private var camView: View? = null
    private lateinit var camSwitch: MaterialSwitch
    private lateinit var camState: TextView
    private lateinit var camStatus: TextView
    /**
     * Container for the switch rows that option() adds; render() dims and disables them while
     * upload is off.
     */
    private lateinit var options: LinearLayout

    /** Media permissions for camera upload; without them the upload stays off. */
    private val ask: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Runs after the permission dialog closes, granted or not; canRead is checked again
            // instead of reading the result map.
            if (CameraUploadWorker.canRead(requireContext())) {
                askWhich()
            } else {
                // Denied: the stored flag is cleared and render() flips the sheet switch back off.
                Session.cameraOn = false
                render()
                Ui.snack(requireView(), getString(R.string.camera_no_permission))
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toolbar = view.findViewById(R.id.toolbar)
        busy = view.findViewById(R.id.busy)
        grid = view.findViewById(R.id.photoGrid)

        // More columns on wide screens.
        val cols = if (resources.configuration.screenWidthDp >= 600) 6 else 4
        // Columns are 6 when the screen is at least 600dp wide, else 4. Photo rows take one span
        // and every other row (camera, headers, spinner) spans the full width, so a header always
        // starts a new grid line.
        val layout = GridLayoutManager(requireContext(), cols)
        layout.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int) =
                if (adapter.isPhoto(position)) 1 else cols
        }
        grid.layoutManager = layout
        grid.adapter = adapter
        grid.setHasFixedSize(true)
        grid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Near the end of what we have: ask for more.
                if (!hasMore || loading) return
                // Prefetch trigger: with 250 rows, the next page is requested once the last
                // visible position passes 210. The hasMore and loading checks stop a second
                // request while one is in flight.
                if (layout.findLastVisibleItemPosition() > adapter.itemCount - 40) more()
            }
        })
        Ui.plainFocus(grid)

        val refresh = view.findViewById<SwipeRefreshLayout>(R.id.swipe)
        refresh.setColorSchemeResources(R.color.brand)
        refresh.setProgressBackgroundColorSchemeResource(R.color.card)
        // A pull restarts from the first page; done() stops the spinner once that load's result or
        // error is handled.
        refresh.setOnRefreshListener { load { refresh.isRefreshing = false } }

        menu()

        // Back leaves selection mode first, leaves the tab second.
        val callback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                back()
            }
        }
        selectionCallback = callback
        // Tied to the view lifecycle, so the callback is removed with the view and a new one is
        // added each time the view is recreated.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)

        // A transfer that just finished may have been one of ours.
        Transfers.uploaded.observe(viewLifecycleOwner) { n ->
            if (n > 0) load {}
            // A positive count triggers a full reload from the first page; the camera row and
            // sheet are refreshed on every emission.
            render()
        }

        // Initial load; the progress bar shows because all is still empty.
        load {}
    }

    /**
     * Clears the selection when there is one and reports back as consumed; with nothing selected
     * it returns false so the caller handles back itself.
     */
    override fun back(): Boolean {
        if (selected.isEmpty()) return false
        selected.clear()
        selectionChanged()
        return true
    }

    // ---- Toolbar: browse mode vs. selection mode -------------------------

    private fun menu() {
        // Rebuilt from scratch on each mode change: items, title and navigation icon are cleared
        // first so nothing from the other mode remains.
        toolbar.menu.clear()
        toolbar.navigationIcon = null

        if (selected.isNotEmpty()) {
            // The plural form is chosen by the count and the count is filled in, so three selected
            // ids give the form for 3 with 3 in it.
            toolbar.title = resources.getQuantityString(
                R.plurals.selected_n, selected.size, selected.size)
            toolbar.setNavigationIcon(R.drawable.ic_close)
            toolbar.setNavigationContentDescription(R.string.close)
            toolbar.setNavigationOnClickListener { back() }
            toolbar.menu.add(0, M_SHARE, 0, R.string.share)
                .setIcon(R.drawable.ic_share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            toolbar.menu.add(0, M_DELETE, 1, R.string.delete)
                .setIcon(R.drawable.ic_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            // Select all gets no icon and no show-as-action flag, so it sits in the overflow menu.
            toolbar.menu.add(0, M_SELECT_ALL, 2, R.string.timeline_select_all)
        } else {
            toolbar.setTitle(R.string.tab_photos)
            toolbar.menu.add(0, M_CAMERA, 0, R.string.camera_title)
                .setIcon(R.drawable.ic_cloud_up)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            // The label names the grouping a tap switches to: day while months are shown, month
            // otherwise.
            toolbar.menu.add(0, M_GROUP, 1,
                if (Session.timelineMonths) R.string.timeline_by_day
                else R.string.timeline_by_month)
            toolbar.menu.add(0, M_CAM_ONLY, 2, R.string.timeline_camera_only)
                .setCheckable(true).isChecked = cameraOnly
        }

        // One listener serves both modes; items of the other mode are not in the menu, so their
        // branches cannot fire. Every click is reported as handled.
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                M_DELETE -> deleteSelected()
                M_SHARE -> shareSelected()
                M_CAMERA -> openCamera()
                M_GROUP -> {
                    // The grouping is flipped in Session and the rows rebuilt; menu() then swaps
                    // the label.
                    Session.timelineMonths = !Session.timelineMonths
                    rebuild()
                    menu()
                }
                M_CAM_ONLY -> {
                    cameraOnly = !cameraOnly
                    rebuild()
                    menu()
                }
                M_SELECT_ALL -> {
                    // Only ids on screen are added, so with the camera-only filter on, hidden
                    // entries stay unselected; ids already selected are kept.
                    for (e in visible()) selected.add(e.id)
                    selectionChanged()
                }
            }
            true
        }
    }

    private fun selectionChanged() {
        // Enabling the back callback only while something is selected lets back leave the tab
        // otherwise; the full rebind redraws every tile's check mark and scale.
        selectionCallback?.isEnabled = selected.isNotEmpty()
        menu()
        adapter.notifyDataSetChanged()
    }

    /**
     * Camera-only filter flag, kept on the fragment rather than in Session.
     */
    private var cameraOnly = false

    // ---- Loading ----------------------------------------------------------

    private fun load(done: () -> Unit) {
        // Each first-page load takes a new token; results of earlier loads, and of more() calls
        // started under them, compare unequal and are dropped.
        val my = ++loadSeq
        loading = true
        // The bar shows only on an empty list, so a refresh keeps the current grid on screen
        // without it.
        if (all.isEmpty()) busy.visibility = View.VISIBLE

        Ui.io(
            this,
            requireContext(),
            { Session.api.photos("", PAGE) },
            { err: ApiException ->
                if (my != loadSeq) return@io
                // Only the current load resets the flags and calls done(); a stale error leaves
                // them to the newer load.
                loading = false
                busy.visibility = View.GONE
                done()
                // The error key "disabled" switches to the recent-list fallback; any other error
                // keeps whatever is loaded and rebuilds, which can show the empty state.
                if (err.key == "disabled") {
                    // The timeline is off on the server: fall back to the
                    // pictures among the recent entries.
                    loadPlain()
                } else {
                    rebuild()
                }
            },
            { page ->
                if (my != loadSeq) return@io
                loading = false
                busy.visibility = View.GONE
                done()
                // A first page replaces everything: entries, capture times and kinds from earlier
                // pages are dropped before the new ones are copied in.
                all.clear()
                taken.clear()
                kinds.clear()
                all.addAll(page.entries)
                taken.putAll(page.taken)
                kinds.putAll(page.kinds)
                cursor = page.cursor
                hasMore = page.hasMore
                // Selected ids that are gone leave the selection quietly.
                selected.retainAll(all.map { it.id }.toSet())
                // The selection was just pruned to the ids on this first page, so a selected photo
                // that now sits on a later page also leaves the selection.
                rebuild()
            },
        )
    }

    /** Timeline disabled: the pictures from the recent list, without paging. */
    private fun loadPlain() {
        // No token check, and the error handler is empty, so a failure leaves the list as it was.
        // hasMore becomes false, so neither a spinner row nor paging follows.
        Ui.io(
            this,
            requireContext(),
            { Session.api.recent().filter { it.isPicture } },
            { },
            { plain ->
                all.clear()
                all.addAll(plain)
                hasMore = false
                rebuild()
            },
        )
    }

    private fun more() {
        // The current token is read, not incremented, so a first-page load started meanwhile makes
        // this page stale.
        val my = loadSeq
        loading = true
        // On error, loading is reset only if no newer load took over, so the next scroll can
        // retry.
        Ui.io(
            this,
            requireContext(),
            { Session.api.photos(cursor, PAGE) },
            { if (my == loadSeq) loading = false },
            { page ->
                if (my != loadSeq) return@io
                loading = false
                // Appended in server order, without duplicates.
                val seen = all.map { it.id }.toHashSet()
                // Ids already held are skipped: if a page repeats ids 7 and 9, which all already
                // has, only its other entries are appended. Capture times and kinds are merged as
                // given.
                all.addAll(page.entries.filter { it.id !in seen })
                taken.putAll(page.taken)
                kinds.putAll(page.kinds)
                cursor = page.cursor
                hasMore = page.hasMore
                rebuild()
            },
        )
    }

    // ---- The timeline -----------------------------------------------------

    /** What is on screen: every photo, or only what came off a camera. */
    private fun visible(): List<Entry> =
        if (cameraOnly) all.filter { it.path.startsWith(CAMERA_FOLDER) || "/$CAMERA_FOLDER" in it.path }
        else all

    /** When the photo was taken, otherwise the entry's own time. */
    private fun whenOf(e: Entry): Long = taken[e.id] ?: e.whenMs

    /**
     * Rebuilds the whole row list from visible(): the camera row first, then a header each time
     * the bucket key differs from the previous entry's, then the photos. Buckets follow list
     * order, not sorted time, so entries of one month split by another appear under two headers.
     */
    private fun rebuild() {
        val rows = ArrayList<Row>()
        // Row 0 is always the camera row; render() and the sheet's dismiss listener refresh it by
        // that position.
        rows.add(Row.Camera)

        val list = visible()
        val cal = Calendar.getInstance()
        // -1 matches no real key, so the first entry always opens a header.
        var bucket = -1L
        for (e in list) {
            cal.timeInMillis = whenOf(e)
            // Bucket key: year * 100 + month (0-based), or year * 1000 + day of year.
            val key =
                if (Session.timelineMonths) cal[Calendar.YEAR] * 100L + cal[Calendar.MONTH]
                else cal[Calendar.YEAR] * 1000L + cal[Calendar.DAY_OF_YEAR]
            // Worked keys: month index 6 gives year*100+6, and day 45 gives year*1000+45. Day of
            // year is at most 366, so the keys of different years never collide.
            if (key != bucket) {
                rows.add(Row.Head(heading(whenOf(e)), key))
                bucket = key
            }
            rows.add(Row.Photo(e))
        }
        // Count the photos under each header.
        var head: Row.Head? = null
        // Counts are filled in a second pass because each header is created before its photos are
        // seen; each photo adds one to the latest header.
        for (r in rows) {
            if (r is Row.Head) head = r
            else if (r is Row.Photo) head?.let { it.count++ }
        }
        // The spinner row is appended last, and only while the server has more pages.
        if (hasMore) rows.add(Row.More)

        // The adapter gets the rows and the visible entry list; the list is what open() draws its
        // swipe set of pictures from.
        adapter.submit(rows, list)

        // Empty state only once nothing is loading any more.
        val root = view ?: return
        // The view may be gone when a late result arrives; then only the adapter is updated. The
        // empty box appears only once no page is in flight, so it does not flash before the first
        // page.
        root.findViewById<View>(R.id.emptyBox).visibility =
            if (list.isEmpty() && !loading) View.VISIBLE else View.GONE
        root.findViewById<ImageView>(R.id.emptyArt).setImageResource(R.drawable.ill_photos)
        root.findViewById<TextView>(R.id.emptyTitle).setText(R.string.photos_empty_title)
        root.findViewById<TextView>(R.id.emptyText).setText(R.string.photos_empty)
        root.findViewById<View?>(R.id.emptyButton)?.visibility = View.GONE
    }

    private fun heading(ms: Long): String {
        val ctx = requireContext()
        // Month mode: a date with year but no day of month, so only month and year are shown.
        if (Session.timelineMonths) {
            return DateUtils.formatDateTime(
                ctx,
                ms,
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NO_MONTH_DAY,
            )
        }
        val now = Calendar.getInstance()
        val day = Calendar.getInstance().apply { timeInMillis = ms }
        val thisYear = now[Calendar.YEAR] == day[Calendar.YEAR]
        // Same year and same day of year means today.
        if (thisYear && now[Calendar.DAY_OF_YEAR] == day[Calendar.DAY_OF_YEAR])
            return getString(R.string.timeline_today)
        // One day is subtracted from now and compared by both year and day, which also matches the
        // last day of the previous year when today is the first day of a new one.
        now.add(Calendar.DAY_OF_YEAR, -1)
        if (now[Calendar.YEAR] == day[Calendar.YEAR] &&
            now[Calendar.DAY_OF_YEAR] == day[Calendar.DAY_OF_YEAR]
        ) return getString(R.string.timeline_yesterday)

        // Older days show an abbreviated weekday and the date, with the year only for other years.
        val flags = DateUtils.FORMAT_SHOW_WEEKDAY or
            DateUtils.FORMAT_SHOW_DATE or
            DateUtils.FORMAT_ABBREV_WEEKDAY or
            (if (!thisYear) DateUtils.FORMAT_SHOW_YEAR else 0)
        return DateUtils.formatDateTime(ctx, ms, flags)
    }

    // ---- Selection actions -------------------------------------------------

    private fun chosen(): List<Entry> = all.filter { it.id in selected }

    /** Downloads the selection into the cache and hands it to a share chooser. */
    private fun shareSelected() {
        // Selected entries in server order, not in the order they were picked.
        val picks = chosen()
        if (picks.isEmpty()) return
        // A single file goes through FileActions.share with its root; only multi-share copies
        // files here.
        if (picks.size == 1) {
            FileActions.share(requireActivity() as AppCompatActivity, picks[0], Session.root(picks[0].root))
            return
        }
        // Everything is copied into the cache first, so the total is capped.
        val total = picks.sumOf { it.bytes }
        // The cap is 300 × 1,048,576 bytes; 250 photos of 1.5 MiB each (393,216,000 bytes) stop
        // here with a snackbar naming the limit.
        if (total > MAX_SHARE) {
            Ui.snack(grid, getString(R.string.timeline_share_too_big,
                Ui.size(requireContext(), MAX_SHARE)))
            return
        }

        val ctx = requireContext()
        val box = layoutInflater.inflate(R.layout.dialog_progress, null)
        val count = box.findViewById<TextView>(R.id.progressText)
        // Set by the dialog's cancel button and read through the cancelled lambda each download is
        // given.
        var cancelled = false
        // The dialog cannot be dismissed by back or by outside taps, so cancel is the only way out
        // before the work ends.
        val dialog = MaterialAlertDialogBuilder(ctx)
            .setTitle(resources.getQuantityString(R.plurals.share_preparing, picks.size, picks.size))
            .setView(box)
            .setNegativeButton(R.string.cancel) { _, _ -> cancelled = true }
            .setCancelable(false)
            .show()

        Ui.io(
            this,
            ctx,
            {
                // Runs off the main thread: each file's progress text is posted to the UI thread,
                // and the cache files are returned in the order of picks.
                picks.mapIndexed { i, e ->
                    activity?.runOnUiThread {
                        // The second of five files gives "2" and "5".
                        count.text = getString(R.string.of_total,
                            (i + 1).toString(), picks.size.toString())
                    }
                    // Cache path open/<id>_<first ten hash chars>/<safe name>; the id and hash
                    // part keeps equal names apart and separates changed versions of one file.
                    val dest = File(File(ctx.cacheDir, "open"),
                        "${e.id}_${e.hash.take(10)}/${Offline.safeName(e.name)}")
                    // A cached copy of the expected length is reused; otherwise the file is
                    // downloaded with its size and hash.
                    if (!dest.exists() || dest.length() != e.bytes) {
                        Downloader(Session.api).download(
                            e.id, dest, e.bytes, e.hash,
                            cancelled = { cancelled },
                        )
                    }
                    dest
                }
            },
            { err ->
                dialog.dismiss()
                // A cancel just closes the dialog; any other error is shown as a toast.
                if (err !is CancelledException) Ui.toast(ctx, err)
            },
            { files ->
                dialog.dismiss()
                // The narrowest MIME type that covers the whole selection.
                val uris = files.map { FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", it) }
                val mime = when {
                    picks.all { it.isPicture } -> "image/*"
                    picks.all { it.kind == "video" } -> "video/*"
                    else -> "*/*"
                }
                // Content URIs from the app's FileProvider, with read permission granted to the
                // receiving app.
                val send = Intent(Intent.ACTION_SEND_MULTIPLE).setType(mime)
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(Intent.createChooser(send, getString(R.string.send_copy)))
            },
        )
    }

    /** Deletes the selected entries from the server after a confirmation. */
    private fun deleteSelected() {
        val picks = chosen()
        if (picks.isEmpty()) return
        // Entries in read-only roots are left out.
        val deletable = picks.filter { Session.root(it.root)?.canWrite != false }
        // An entry counts as deletable unless its root is known and not writable, so an unknown
        // root keeps it. If none remain, a snackbar explains and nothing is sent.
        if (deletable.isEmpty()) {
            Ui.snack(grid, getString(R.string.timeline_read_only))
            return
        }
        // The title counts only deletable entries: 5 selected with 2 read-only gives a title for
        // 3.
        Ui.confirm(
            requireActivity(),
            resources.getQuantityString(R.plurals.timeline_delete_title, deletable.size, deletable.size),
            getString(R.string.timeline_delete_text),
            R.string.delete,
        ) {
            busy.visibility = View.VISIBLE
            // One batch request for all deletable ids; the bar shows while it runs.
            Ui.io(
                this,
                requireContext(),
                { Session.api.deleteMany(deletable.map { it.id }) },
                {
                    busy.visibility = View.GONE
                    Ui.fail(requireActivity(), it)
                },
                { deleted ->
                    busy.visibility = View.GONE
                    // Every requested id leaves the list; the snackbar
                    // reports the count the server returned.
                    val ids = deletable.map { it.id }.toSet()
                    // All requested ids are removed locally, even when the server's count is
                    // lower.
                    all.removeAll { it.id in ids }
                    // Clearing the whole selection also drops the read-only entries that were left
                    // out of the request.
                    selected.clear()
                    selectionChanged()
                    rebuild()
                    Ui.snack(grid, resources.getQuantityString(R.plurals.timeline_deleted, deleted, deleted))
                },
            )
        }
    }

    // ---- Camera backup -----------------------------------------------------

    /** The info line of the camera row in the timeline. */
    private fun camLine(): String = when {
        // Order matters: without the camera_upload feature the row always shows the upgrade line,
        // whatever cameraOn says.
        !Session.has("camera_upload") -> getString(R.string.camera_upgrade_short)
        // When on, the last status from Session is shown, or the generic on-text while it is
        // empty.
        Session.cameraOn -> Session.cameraLast.ifEmpty { getString(R.string.camera_on_into) }
        else -> getString(R.string.camera_off)
    }

    /**
     * Builds a fresh sheet on each open; the camera fields point at it until dismissal clears
     * camView and camSheet.
     */
    private fun openCamera() {
        val ctx = requireContext()
        val sheet = layoutInflater.inflate(R.layout.view_camera, null)
        camView = sheet
        camSwitch = sheet.findViewById(R.id.camSwitch)
        camState = sheet.findViewById(R.id.camState)
        camStatus = sheet.findViewById(R.id.camStatus)
        options = sheet.findViewById(R.id.camOptions)
        // Each option gets a getter and a setter on a Session flag; option() adds the row under
        // options.
        option(R.drawable.ic_wifi, R.string.camera_wifi, R.string.camera_wifi_text,
            { Session.cameraWifiOnly }, { Session.cameraWifiOnly = it })
        option(R.drawable.ic_battery, R.string.camera_charging, R.string.camera_charging_text,
            { Session.cameraCharging }, { Session.cameraCharging = it })
        option(R.drawable.ic_video, R.string.camera_videos, R.string.camera_videos_text,
            { Session.cameraVideos }, { Session.cameraVideos = it })

        // Returns at once when the switch already matches Session, so render()'s own isChecked
        // changes neither start nor stop anything.
        camSwitch.setOnCheckedChangeListener { _, on ->
            if (on == Session.cameraOn) return@setOnCheckedChangeListener
            if (on) {
                // Without the feature the switch is pushed back off and the upgrade flow opens.
                if (!Session.has("camera_upload")) {
                    camSwitch.isChecked = false
                    Ui.upgrade(requireActivity(), "camera_upload")
                    return@setOnCheckedChangeListener
                }
                // Ask for media access first if it is missing.
                if (CameraUploadWorker.canRead(ctx)) askWhich()
                else ask.launch(CameraUploadWorker.permissions())
            } else {
                // Turning off clears the flag and calls schedule() again with the new setting.
                Session.cameraOn = false
                CameraUploadWorker.schedule(ctx)
                render()
            }
        }
        sheet.findViewById<MaterialButton>(R.id.camNow).setOnClickListener {
            // The snackbar text depends on the Wi-Fi-only option.
            CameraUploadWorker.runNow(ctx)
            Ui.snack(grid, getString(
                if (Session.cameraWifiOnly) R.string.camera_started_wifi else R.string.camera_started))
        }
        sheet.findViewById<MaterialButton>(R.id.camUpgradeButton).setOnClickListener {
            Ui.upgrade(requireActivity(), "camera_upload")
        }

        val dialog = BottomSheetDialog(ctx)
        dialog.setContentView(sheet)
        dialog.behavior.skipCollapsed = true
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // On dismiss the sheet references are cleared so render() stops touching it, and row 0 is
        // redrawn with the current camera line.
        dialog.setOnDismissListener {
            camView = null
            camSheet = null
            adapter.notifyItemChanged(0)
        }
        camSheet = dialog
        // render() fills the sheet from Session before it is shown.
        render()
        dialog.show()
    }

    /** Whether to upload only new photos from now on, or everything. */
    private fun askWhich() {
        // Either choice calls start(); cancelling by back or an outside tap leaves cameraOn off,
        // and render() flips the switch back.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.camera_which_title)
            .setMessage(R.string.camera_which_text)
            .setPositiveButton(R.string.camera_which_new) { _, _ -> start(System.currentTimeMillis() / 1000) }
            .setNeutralButton(R.string.camera_which_all) { _, _ -> start(0L) }
            .setOnCancelListener { render() }
            .show()
    }

    /** Turns camera upload on for media newer than [since] (seconds) and starts a run. */
    private fun start(since: Long) {
        // Both settings are stored before schedule() and runNow() are called.
        Session.cameraSince = since
        Session.cameraOn = true
        CameraUploadWorker.schedule(requireContext())
        CameraUploadWorker.runNow(requireContext())
        render()
    }

    /** One switch row in the camera sheet; every change reschedules the worker. */
    private fun option(icon: Int, title: Int, text: Int, get: () -> Boolean, set: (Boolean) -> Unit) {
        // Inflated without attaching, so the row is filled before addView appends it.
        val row = layoutInflater.inflate(R.layout.item_line, options, false)
        row.findViewById<ImageView>(R.id.lineIcon).setImageResource(icon)
        // The icon tile's background is removed, leaving a plain icon.
        row.findViewById<View>(R.id.lineTile).background = null
        row.findViewById<TextView>(R.id.lineTitle).setText(title)
        val info = row.findViewById<TextView>(R.id.lineInfo)
        info.setText(text)
        info.visibility = View.VISIBLE
        val sw = row.findViewById<MaterialSwitch>(R.id.lineSwitch)
        sw.visibility = View.VISIBLE
        // The initial state is set before the listener, so it neither writes nor reschedules.
        sw.isChecked = get()
        sw.setOnCheckedChangeListener { _, on ->
            set(on)
            CameraUploadWorker.schedule(requireContext())
        }
        // A tap anywhere on the row toggles the switch, which runs the listener above.
        row.setOnClickListener { sw.toggle() }
        options.addView(row)
    }

    /** Refreshes the camera row and, if open, the camera sheet. */
    fun render() {
        // Does nothing before onViewCreated or after the view is gone; it is reached from
        // permission, dialog and observer callbacks.
        if (view == null || !::grid.isInitialized) return
        // Row 0 is the camera row; itemCount is checked because rows stay empty until the first
        // rebuild().
        if (grid.adapter != null && adapter.itemCount > 0) adapter.notifyItemChanged(0)
        val sheet = camView ?: return
        val has = Session.has("camera_upload")
        sheet.findViewById<View>(R.id.camUpgrade).visibility = if (has) View.GONE else View.VISIBLE
        // Shown on only if the flag is set and the feature is available. Setting isChecked fires
        // the switch listener, which exits when the value equals cameraOn.
        camSwitch.isChecked = Session.cameraOn && has
        val on = camSwitch.isChecked
        camState.text = getString(if (on) R.string.camera_on_into else R.string.camera_off)
        // Options stay visible but dimmed and disabled while upload is off; both the row and its
        // switch are disabled because a row tap toggles the switch.
        options.alpha = if (on) 1f else 0.5f
        for (i in 0 until options.childCount) {
            options.getChildAt(i).isEnabled = on
            options.getChildAt(i).findViewById<View>(R.id.lineSwitch).isEnabled = on
        }
        sheet.findViewById<View>(R.id.camNow).isEnabled = on
        val last = Session.cameraLast
        // The status is blank when off; when on it shows the last status, or a waiting text while
        // that is empty.
        camStatus.text = if (!on) "" else last.ifEmpty { getString(R.string.camera_waiting) }
    }

    // ---- Rendering ---------------------------------------------------------

    /** Timeline rows: the camera entry, headers, photos and the load-more spinner. */
    private sealed class Row {
        /**
         * Row kinds, mapped to view types 0 to 3 in the adapter.
         */
        object Camera : Row()
        /**
         * key is the bucket key from rebuild(); count is filled in after construction.
         */
        class Head(val label: String, val key: Long) : Row() {
            var count = 0
        }
        class Photo(val entry: Entry) : Row()
        object More : Row()
    }

    /**
     * The timeline grid. Selected tiles shrink and show a check mark; while
     * anything is selected, a tap toggles instead of opening.
     */
    private inner class TimelineAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var rows: List<Row> = emptyList()
        private var items: List<Entry> = emptyList()

        /**
         * Used by the span lookup; out-of-range positions count as not a photo and get the full
         * width.
         */
        fun isPhoto(position: Int) = rows.getOrNull(position) is Row.Photo

        fun submit(r: List<Row>, list: List<Entry>) {
            rows = r
            items = list
            // Every submit rebinds all rows; there is no diffing.
            notifyDataSetChanged()
        }

        override fun getItemCount() = rows.size

        override fun getItemViewType(position: Int) = when (rows[position]) {
            is Row.Camera -> 0
            is Row.Head -> 1
            is Row.Photo -> 2
            is Row.More -> 3
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val ctx = parent.context
            val view: View = when (viewType) {
                // The camera row uses the shared line layout; its info text is set on bind from
                // camLine().
                0 -> LayoutInflater.from(ctx).inflate(R.layout.item_line, parent, false).apply {
                    findViewById<ImageView>(R.id.lineIcon).setImageResource(R.drawable.ic_cloud_up)
                    findViewById<TextView>(R.id.lineTitle).setText(R.string.camera_title)
                    findViewById<View>(R.id.lineMore).visibility = View.VISIBLE
                    setOnClickListener { openCamera() }
                }
                1 -> TextView(ctx).apply {
                    setTextAppearance(R.style.Text_WelmeLix_Label)
                    setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 18), Ui.dp(ctx, 16), Ui.dp(ctx, 8))
                    layoutParams = RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
                }
                3 -> CircularProgressIndicator(ctx).apply {
                    isIndeterminate = true
                    layoutParams = RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.WRAP_CONTENT, Ui.dp(ctx, 72))
                }
                else -> FrameLayout(ctx).apply {
                    // Photo tile. The child order is fixed: image at index 0, play badge at 1,
                    // check at 2; bindPhoto reads them by index.
                    val img = ImageView(ctx).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        setBackgroundColor(ContextCompat.getColor(ctx, R.color.card_2))
                    }
                    addView(img, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                    // Play badge for videos, bottom-left.
                    addView(ImageView(ctx).apply {
                        setImageResource(R.drawable.ic_play)
                        imageTintList = ColorStateList.valueOf(android.graphics.Color.WHITE)
                        setBackgroundResource(R.drawable.bg_chip_day)
                        setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 4), Ui.dp(ctx, 4), Ui.dp(ctx, 4))
                    }, FrameLayout.LayoutParams(Ui.dp(ctx, 26), Ui.dp(ctx, 26), Gravity.BOTTOM or Gravity.START).apply {
                        setMargins(Ui.dp(ctx, 5), 0, 0, Ui.dp(ctx, 5))
                    })
                    // Selection check, top-right.
                    addView(ImageView(ctx).apply {
                        setImageResource(R.drawable.ic_check)
                        imageTintList = ColorStateList.valueOf(android.graphics.Color.WHITE)
                        setPadding(Ui.dp(ctx, 3), Ui.dp(ctx, 3), Ui.dp(ctx, 3), Ui.dp(ctx, 3))
                    }, FrameLayout.LayoutParams(Ui.dp(ctx, 24), Ui.dp(ctx, 24), Gravity.TOP or Gravity.END).apply {
                        setMargins(0, Ui.dp(ctx, 5), Ui.dp(ctx, 5), 0)
                    })
                    // A 1dp gap around each tile.
                    layoutParams = RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT, Ui.dp(ctx, 90)).apply {
                        // 90dp is only the starting height; bindPhoto replaces it with the column
                        // width.
                        setMargins(Ui.dp(ctx, 1), Ui.dp(ctx, 1), Ui.dp(ctx, 1), Ui.dp(ctx, 1))
                    }
                }
            }
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
            when (val row = rows[position]) {
                is Row.Camera -> h.itemView.findViewById<TextView>(R.id.lineInfo).apply {
                    visibility = View.VISIBLE
                    text = camLine()
                }
                is Row.Head -> (h.itemView as TextView).text =
                    getString(R.string.timeline_head, row.label, row.count)
                is Row.Photo -> bindPhoto(h.itemView as FrameLayout, row.entry)
                is Row.More -> Unit
            }
        }

        private fun bindPhoto(box: FrameLayout, e: Entry) {
            val img = box.getChildAt(0) as ImageView
            val play = box.getChildAt(1)
            val check = box.getChildAt(2) as ImageView

            // Square tiles: the height follows one column's width.
            val side = (grid.width - grid.paddingLeft - grid.paddingRight) /
                (grid.layoutManager as GridLayoutManager).spanCount.coerceAtLeast(1)
            // A 1080 px wide grid with no padding and 4 columns gives 270 px tiles. A width of
            // zero, before layout, leaves the height unchanged.
            if (side > 0 && box.layoutParams.height != side) {
                box.layoutParams.height = side
            }

            // A tile counts as a video when either the timeline's kind map or the entry itself
            // says so.
            val isVideo = kinds[e.id] == "video" || e.kind == "video"
            play.visibility = if (isVideo) View.VISIBLE else View.GONE

            img.setImageDrawable(null)  // recycling would show the old photo
            img.scaleType = ImageView.ScaleType.CENTER_CROP
            img.contentDescription = e.name
            // A video that is not also a picture: any pending load on this view is cancelled
            // first, and a failed thumbnail falls back to a centred video icon.
            if (isVideo && !e.isPicture) {
                // Videos without a thumbnail show a video icon instead.
                Thumbs.cancel(img)
                Thumbs.load(img, e.id, e.hash, 480) { ok ->
                    if (!ok) {
                        img.scaleType = ImageView.ScaleType.CENTER
                        img.setImageResource(R.drawable.ic_video)
                    }
                }
            } else {
                Thumbs.load(img, e.id, e.hash, 480)
            }

            val on = e.id in selected
            // Check marks appear on every tile once anything is selected, filled or empty;
            // selected images shrink to 88%.
            check.visibility = if (selected.isEmpty()) View.GONE else View.VISIBLE
            check.setBackgroundResource(
                if (on) R.drawable.bg_check_on else R.drawable.bg_check_off)
            check.alpha = if (on) 1f else 0.85f
            img.scaleX = if (on) 0.88f else 1f
            img.scaleY = if (on) 0.88f else 1f

            // Listeners are replaced on each bind so they act on this entry, not the one the
            // recycled view showed before.
            box.setOnClickListener {
                if (selected.isNotEmpty()) toggle(e) else open(e)
            }
            box.setOnLongClickListener {
                toggle(e)
                true
            }
        }

        private fun toggle(e: Entry) {
            // remove() returns false when the id was absent, and then the id is added; either way
            // the toolbar and tiles update.
            if (!selected.remove(e.id)) selected.add(e.id)
            selectionChanged()
        }

        /** A video opens on its own; a picture opens among the visible pictures. */
        private fun open(e: Entry) {
            // Pictures open among the pictures of the visible list, so the camera-only filter also
            // limits swiping; videos open alone.
            val act = requireActivity()
            // The timeline's kind map marks a video as well, as on its tile.
            if (e.kind == "video" || kinds[e.id] == "video") {
                startActivity(PreviewActivity.intent(act, e, listOf(e), e.root))
            } else {
                val reel = items.filter { it.isPicture }
                startActivity(PreviewActivity.intent(act, e, reel, e.root))
            }
        }
    }

    companion object {
        /**
         * Entries per request to photos(), for the first page and every later one.
         */
        private const val PAGE = 200

        /** Largest total a multi-share downloads into the cache (300 MB). */
        private const val MAX_SHARE = 314_572_800L

        /** Folder name that marks camera uploads for the camera-only filter. */
        private const val CAMERA_FOLDER = "Camera Uploads"
        // Toolbar menu item ids.
        private const val M_SHARE = 1
        private const val M_DELETE = 2
        private const val M_CAMERA = 3
        private const val M_GROUP = 4
        private const val M_CAM_ONLY = 5
        private const val M_SELECT_ALL = 6
    }
}
