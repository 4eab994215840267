package com.welmelix.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.view.MenuItem
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.welmelix.app.R
import com.welmelix.app.core.Crumb
import com.welmelix.app.core.Entry
import com.welmelix.app.core.Listing
import com.welmelix.app.core.Root
import com.welmelix.app.data.Avatars
import com.welmelix.app.data.Inbox
import com.welmelix.app.data.Offline
import com.welmelix.app.data.Session
import com.welmelix.app.data.Transfer
import com.welmelix.app.data.Transfers
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator

/**
 * One file list, in one of these modes:
 * - "files": a root's folder, entered folder by folder with crumbs; Back steps up;
 * - "offline": the items pinned for offline use;
 * - "search", "starred", "recent": the server's lists across roots;
 * - "trash": a root's trash, with restore, delete forever and empty trash.
 * The Files tab is the home instance, whose toolbar also carries the inbox bell and the account.
 */
class BrowseFragment : Fragment(R.layout.fragment_browse), BackHandler {

    /** A document picked on the device, to be uploaded. */
    class Picked(val uri: Uri)

    private val mode get() = requireArguments().getString("mode") ?: "files"
    private val rootId get() = requireArguments().getString("root") ?: ""
    private val query get() = requireArguments().getString("query") ?: ""
    private val home get() = requireArguments().getBoolean("home")
    private val act get() = requireActivity() as AppCompatActivity

    private lateinit var toolbar: MaterialToolbar
    private lateinit var busy: LinearProgressIndicator
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var list: RecyclerView
    private val adapter = EntryAdapter({ click(it) }, { more(it) })

    /** The folder shown in "files" mode, 0 for the root's top. */
    private var parent = 0L
    private var crumbs: List<Crumb> = emptyList()
    /** The shown root as the last listing reported it, with the caller's role. */
    private var shown: Root? = null
    private var seq = 0
    private var uploads = -1
    private var bellDot: View? = null
    private var meView: View? = null
    /** The entry waiting for the folder picker, and whether it is copied rather than moved. */
    private var pending: Pair<Entry, Boolean>? = null

    private val pick = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) startUploads(uris)
    }

    private val folder = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val (e, copy) = pending ?: return@registerForActivityResult
        pending = null
        val data = res.data
        if (res.resultCode != Activity.RESULT_OK || data == null) return@registerForActivityResult
        val to = data.getStringExtra("root") ?: return@registerForActivityResult
        val at = data.getLongExtra("parent", 0L)
        Ui.io(this, act, {
            if (copy) Session.api.copy(e.id, to, at) else Session.api.move(e.id, to, at)
        }, { Ui.fail(act, it) }) {
            Ui.snack(requireView(), getString(if (copy) R.string.copied_name else R.string.moved_name, e.name))
            load()
        }
    }

    override fun onViewCreated(view: View, state: Bundle?) {
        parent = state?.getLong("parent") ?: requireArguments().getLong("parent")
        toolbar = view.findViewById(R.id.toolbar)
        busy = view.findViewById(R.id.busy)
        list = view.findViewById(R.id.list)
        list.adapter = adapter
        Ui.plainFocus(list)
        layout()
        swipe = view.findViewById(R.id.swipe)
        swipe.setColorSchemeResources(R.color.brand)
        swipe.setProgressBackgroundColorSchemeResource(R.color.card)
        swipe.setOnRefreshListener { load() }
        toolbar.setNavigationOnClickListener { act.onBackPressedDispatcher.onBackPressed() }

        val fab = view.findViewById<View>(R.id.fab)
        fab.visibility = View.GONE
        fab.setOnClickListener { add() }
        // Inside BrowseActivity nothing else keeps the list and the button off the system bars.
        if (!home) { Ui.insets(list, bottom = true); Ui.insetMargin(fab) }

        menu()
        Inbox.unread.observe(viewLifecycleOwner, BrowseFragmentObserver { bell() })
        Session.userChanged.observe(viewLifecycleOwner, BrowseFragmentObserver { me() })
        // The first value is the count as it stands; only a later bump is a finished upload.
        Transfers.uploaded.observe(viewLifecycleOwner, BrowseFragmentObserver { n ->
            if (uploads >= 0 && n != uploads && mode == "files") load()
            uploads = n as? Int ?: 0
        })
        load()
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putLong("parent", parent)
    }

    /** Steps up one folder; false at the top or outside "files" mode. */
    override fun back(): Boolean {
        if (mode != "files" || parent == 0L) return false
        // The crumbs shrink at once, so repeated calls climb without waiting for each load.
        crumbs = crumbs.dropLast(1)
        parent = crumbs.lastOrNull()?.id ?: 0L
        load()
        return true
    }

    private fun open(id: Long, name: String) {
        crumbs = crumbs + Crumb(id, name)
        parent = id
        load()
    }

    // ---- Toolbar ----------------------------------------------------------

    private fun menu() {
        val m = toolbar.menu
        m.clear()
        toolbar.setOnMenuItemClickListener { item(it) }
        if (home) {
            m.add(0, M_BELL, 0, R.string.notifications).setActionView(R.layout.view_bell)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).actionView?.let { v ->
                    bellDot = v.findViewById(R.id.bellDot)
                    v.setOnClickListener {
                        startActivity(Intent(act, ListActivity::class.java).putExtra("what", "inbox"))
                    }
                }
            m.add(0, M_ME, 1, R.string.tab_account).setActionView(R.layout.view_me)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS).actionView?.let { v ->
                    meView = v
                    v.setOnClickListener { (activity as? MainActivity)?.openTab("account") }
                }
            bell(); me()
        }
        if (mode == "files") m.add(0, M_SEARCH, 2, R.string.search).setIcon(R.drawable.ic_search)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        m.add(0, M_GRID, 3, if (Session.grid) R.string.view_list else R.string.view_grid)
            .setIcon(if (Session.grid) R.drawable.ic_list else R.drawable.ic_grid)
            .setShowAsAction(if (home) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)
        if (mode == "files") {
            m.add(0, M_STARRED, 4, R.string.nav_starred).setIcon(R.drawable.ic_star)
            m.add(0, M_RECENT, 5, R.string.nav_recent).setIcon(R.drawable.ic_recent)
            m.add(0, M_TRASH, 6, R.string.nav_trash).setIcon(R.drawable.ic_trash)
        }
        if (mode == "trash") m.add(0, M_EMPTY, 4, R.string.trash_empty)
    }

    private fun item(it: MenuItem): Boolean {
        val ctx = requireContext()
        when (it.itemId) {
            M_SEARCH -> Ui.prompt(act, R.string.search, R.string.search_hint, "", R.string.search) { q ->
                startActivity(BrowseActivity.intent(ctx, "search", query = q))
            }
            M_GRID -> { Session.grid = !Session.grid; layout(); menu() }
            M_STARRED -> startActivity(BrowseActivity.intent(ctx, "starred"))
            M_RECENT -> startActivity(BrowseActivity.intent(ctx, "recent"))
            M_TRASH -> startActivity(BrowseActivity.intent(ctx, "trash", rootId))
            M_EMPTY -> Ui.confirm(act, getString(R.string.trash_empty), getString(R.string.trash_empty_sure), R.string.trash_empty) {
                call({ Session.api.emptyTrash(rootId) }) { load() }
            }
        }
        return true
    }

    private fun bell() {
        bellDot?.visibility = if ((Inbox.unread.value ?: 0) > 0) View.VISIBLE else View.GONE
    }

    /** The account button: the user's initial, covered by the photo when there is one. */
    private fun me() {
        val v = meView ?: return
        val u = Session.user
        val initial = v.findViewById<TextView>(R.id.meInitial)
        initial.text = u.name.ifEmpty { u.email }.take(1).uppercase()
        Avatars.load(v.findViewById<ImageView>(R.id.mePhoto), u.avatar, initial, Ui.dp(requireContext(), 32))
    }

    /** List or grid, as Session.grid says; the rows are submitted again so holders are re-created. */
    private fun layout() {
        adapter.grid = Session.grid
        list.layoutManager = if (Session.grid)
            GridLayoutManager(requireContext(), maxOf(2, resources.configuration.screenWidthDp / 170))
        else LinearLayoutManager(requireContext())
        adapter.submit(adapter.rows)
    }

    private fun title() {
        val r = shown ?: Session.root(rootId)
        toolbar.title = when (mode) {
            "offline" -> getString(R.string.nav_offline)
            "search" -> query
            "starred" -> getString(R.string.nav_starred)
            "recent" -> getString(R.string.nav_recent)
            "trash" -> getString(R.string.nav_trash)
            else -> crumbs.lastOrNull()?.name
                ?: if (home || r == null) getString(R.string.tab_files) else rootName(r)
        }
        // The home's top has nowhere to go back to.
        if (!home || parent != 0L) {
            toolbar.setNavigationIcon(R.drawable.ic_back)
            toolbar.setNavigationContentDescription(R.string.back)
        } else toolbar.navigationIcon = null
    }

    /** The crumbs as chips: the root first, then each folder down to the shown one. */
    private fun chips() {
        val scroll = requireView().findViewById<HorizontalScrollView>(R.id.chipScroll)
        val group = requireView().findViewById<ChipGroup>(R.id.chips)
        val r = shown
        group.removeAllViews()
        scroll.visibility = if (mode == "files" && r != null && crumbs.isNotEmpty()) View.VISIBLE else View.GONE
        if (scroll.visibility != View.VISIBLE || r == null) return
        val path = listOf(Crumb(0L, rootName(r))) + crumbs
        path.forEachIndexed { i, c ->
            group.addView(Chip(requireContext()).apply {
                text = c.name
                // The last chip is the shown folder itself.
                if (i < path.size - 1) setOnClickListener {
                    crumbs = crumbs.take(i)
                    this@BrowseFragment.parent = c.id
                    load()
                } else isClickable = false
            })
        }
        scroll.post { scroll.fullScroll(View.FOCUS_RIGHT) }
    }

    private fun rootName(r: Root) = when (r.type) {
        "personal" -> getString(R.string.root_personal)
        "team" -> getString(R.string.root_team)
        else -> r.name
    }

    // ---- Loading ----------------------------------------------------------

    private fun load() {
        val my = ++seq
        busy.visibility = View.VISIBLE
        title()
        val at = parent
        val root = rootId
        Ui.io(this, requireContext(), {
            when (mode) {
                "files" -> Session.api.list(root, at).also { l ->
                    // Pinned copies follow the listing: changed content is fetched again.
                    if (l.entries.any { Offline.has(it.id) }) Offline.refresh(l.entries)
                }
                "offline" -> Offline.all().map { it.entry }.sortedBy { it.name.lowercase() }
                "search" -> Session.api.search(query)
                "starred" -> Session.api.starred()
                "recent" -> Session.api.recent()
                else -> Session.api.trash(root)
            }
        }, { e ->
            if (my != seq || view == null) return@io
            done()
            adapter.submit(emptyList())
            empty(R.drawable.ill_offline_cloud, R.string.error_title, 0)
            requireView().findViewById<TextView>(R.id.emptyText).text = Ui.text(requireContext(), e)
            requireView().findViewById<View>(R.id.emptyButton).apply {
                visibility = View.VISIBLE
                setOnClickListener { load() }
            }
        }) { result ->
            if (my != seq || view == null) return@io
            done()
            val entries = if (result is Listing) {
                shown = result.root
                crumbs = result.crumbs
                parent = result.parent
                result.entries
            } else {
                @Suppress("UNCHECKED_CAST")
                result as List<Entry>
            }
            show(entries)
        }
    }

    private fun show(entries: List<Entry>) {
        val ctx = requireContext()
        title(); chips()
        requireView().findViewById<View>(R.id.fab).visibility =
            if (mode == "files" && shown?.canWrite == true) View.VISIBLE else View.GONE
        adapter.submit(entries.map { e ->
            val info = when {
                mode == "trash" -> getString(R.string.deleted_on, Ui.ago(ctx, e.deletedAt * 1000))
                e.dir -> Ui.ago(ctx, e.modified * 1000)
                else -> Ui.size(ctx, e.bytes) + " · " + Ui.ago(ctx, e.whenMs)
            }
            Row(e, null, info)
        })
        requireView().findViewById<View>(R.id.empty).visibility = View.GONE
        if (entries.isNotEmpty()) return
        when (mode) {
            "offline" -> empty(R.drawable.ill_offline, R.string.empty_offline_title, R.string.empty_offline)
            "search" -> empty(R.drawable.ill_search, R.string.empty_search_title, R.string.empty_search)
            "starred" -> empty(R.drawable.ill_starred, R.string.empty_starred_title, R.string.empty_starred)
            "recent" -> empty(R.drawable.ill_folder, R.string.empty_recent_title, R.string.empty_recent)
            "trash" -> empty(R.drawable.ill_trash, R.string.empty_trash_title, R.string.empty_trash)
            else -> empty(R.drawable.ill_folder,
                if (home && parent == 0L) R.string.empty_home_title else R.string.empty_folder_title,
                if (shown?.canWrite == true) R.string.empty_folder else R.string.empty_folder_view)
        }
    }

    private fun done() { busy.visibility = View.GONE; swipe.isRefreshing = false }

    private fun empty(art: Int, title: Int, text: Int) {
        val v = view ?: return
        v.findViewById<View>(R.id.empty).visibility = View.VISIBLE
        v.findViewById<ImageView>(R.id.emptyArt).setImageResource(art)
        v.findViewById<TextView>(R.id.emptyTitle).setText(title)
        if (text != 0) v.findViewById<TextView>(R.id.emptyText).setText(text)
        v.findViewById<View>(R.id.emptyButton).visibility = View.GONE
    }

    // ---- Entries ------------------------------------------------------------

    /** The root an entry lives in: its own, its pin's, else the shown one. */
    private fun rootOf(e: Entry) = e.root.ifEmpty { Offline.get(e.id)?.root ?: rootId }

    private fun place(e: Entry): Root? =
        (if (mode == "files") shown else null) ?: Session.root(rootOf(e))

    private fun click(row: Row) {
        val e = row.entry
        when {
            mode == "trash" -> more(row)
            e.dir && mode == "files" -> open(e.id, e.name)
            e.dir -> startActivity(BrowseActivity.intent(requireContext(), "files", rootOf(e), e.id))
            else -> FileActions.tap(act, e, adapter.rows.map { it.entry }.filter { !it.dir })
        }
    }

    /** Runs [work] off the main thread; failures go to Ui.fail, success to [ok]. */
    private fun <T> call(work: () -> T, ok: (T) -> Unit) = Ui.io(this, act, work, { Ui.fail(act, it) }, ok)

    private fun more(row: Row) {
        val e = row.entry
        if (mode == "trash") return trashMore(e)
        val r = place(e)
        val write = r?.canWrite == true
        Ui.Sheet(act, e.name, row.subtitle) { t, i -> Ui.tile(t, i, e) }.apply {
            if (!e.dir) {
                action(R.drawable.ic_external, R.string.open_with) { FileActions.open(act, e) }
                if (write) action(R.drawable.ic_pen, R.string.edit) { FileActions.edit(act, e) }
                action(R.drawable.ic_share, R.string.send_copy) { FileActions.sendCopy(act, e) }
                action(R.drawable.ic_download, R.string.download) { FileActions.download(act, listOf(e), requireView()) }
                if (Offline.has(e.id)) action(R.drawable.ic_cloud_off, R.string.offline_remove) {
                    Offline.remove(e.id)
                    if (mode == "offline") load() else adapter.submit(adapter.rows)
                } else action(R.drawable.ic_offline, R.string.offline_make) {
                    Offline.add(e, rootOf(e))
                    adapter.submit(adapter.rows)
                    Ui.snack(requireView(), getString(R.string.offline_added, e.name))
                }
            }
            action(if (e.star) R.drawable.ic_star_off else R.drawable.ic_star,
                if (e.star) R.string.unstar else R.string.star) {
                call({ Session.api.star(e.id, !e.star) }) { load() }
            }
            if (write) {
                action(R.drawable.ic_edit, R.string.rename) { rename(e) }
                action(R.drawable.ic_move, R.string.move) { pickFolder(e, false) }
            }
            action(R.drawable.ic_copy, R.string.copy) { pickFolder(e, true) }
            action(R.drawable.ic_link, R.string.share) { FileActions.share(act, e, r) { load() } }
            if (e.dir && r?.canManage == true) {
                action(R.drawable.ic_people, R.string.people_action) { FileActions.people(act, e.id, e.name) { load() } }
                action(R.drawable.ic_request, R.string.request_action) { FileActions.requestCreate(act, e) { load() } }
            }
            action(R.drawable.ic_info, R.string.details) {
                val where = (r?.let { rootName(it) } ?: "") + e.path.substringBeforeLast('/', "")
                FileActions.details(act, e, where, write) { load() }
            }
            if (write) action(R.drawable.ic_delete, R.string.delete, danger = true) { delete(e) }
        }.show()
    }

    private fun rename(e: Entry) {
        Ui.prompt(act, R.string.rename, R.string.name, e.name, R.string.rename, selectBase = !e.dir) { name ->
            if (name != e.name) call({ Session.api.rename(e.id, name) }) { load() }
        }
    }

    private fun pickFolder(e: Entry, copy: Boolean) {
        pending = e to copy
        folder.launch(FolderPickerActivity.intent(requireContext(),
            getString(if (copy) R.string.copy_here else R.string.move_here), if (e.dir) e.id else 0L))
    }

    /** Moves the entry to its root's trash, with an undo that restores it. */
    private fun delete(e: Entry) {
        call({ Session.api.delete(e.id) }) {
            load()
            Ui.snack(requireView(), getString(R.string.deleted_name, e.name), R.string.undo) {
                call({ Session.api.restore(e.id) }) { load() }
            }
        }
    }

    private fun trashMore(e: Entry) {
        Ui.Sheet(act, e.name, e.deletedBy) { t, i -> Ui.tile(t, i, e) }.apply {
            action(R.drawable.ic_restore, R.string.restore) {
                call({ Session.api.restore(e.id) }) {
                    Ui.snack(requireView(), getString(R.string.restored_name, e.name)); load()
                }
            }
            action(R.drawable.ic_delete, R.string.delete_forever, danger = true) {
                Ui.confirm(act, getString(R.string.delete_forever), getString(R.string.delete_forever_sure, e.name),
                    R.string.delete_forever) { call({ Session.api.purge(e.id) }) { load() } }
            }
        }.show()
    }

    // ---- Adding -------------------------------------------------------------

    /** The add button's sheet: a new folder, or files from the device. */
    private fun add() {
        val at = parent
        Ui.Sheet(act, getString(R.string.new_item)).apply {
            action(R.drawable.ic_new_folder, R.string.new_folder) {
                Ui.prompt(act, R.string.new_folder, R.string.name, "", R.string.create) { name ->
                    call({ Session.api.mkdir(rootId, at, name) }) { load() }
                }
            }
            action(R.drawable.ic_upload, R.string.upload_files) {
                try { pick.launch(arrayOf("*/*")) } catch (e: Exception) {
                    Ui.snack(requireView(), getString(R.string.no_file_picker))
                }
            }
            action(R.drawable.ic_scan, R.string.scan_document) {
                startActivity(ScanActivity.intent(act, rootId, at))
            }
        }.show()
    }

    /**
     * Reads the picked documents' names, sizes and times, then queues them into the shown folder.
     * When a name is already there, the user chooses between a new version and keeping both.
     */
    private fun startUploads(uris: List<Uri>) {
        val root = rootId
        val at = parent
        val names = adapter.rows.map { it.entry.name }.toSet()
        val resolver = requireContext().contentResolver
        Ui.io(this, act, {
            uris.map { u ->
                var name = ""; var size = -1L; var mtime = 0L
                try {
                    resolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED), null, null, null)?.use { c ->
                        if (c.moveToFirst()) {
                            name = c.getString(0) ?: ""
                            if (!c.isNull(1)) size = c.getLong(1)
                            if (!c.isNull(2)) mtime = c.getLong(2)
                        }
                    }
                } catch (_: Exception) {}
                StartUploadsItem(Picked(u), Offline.safeName(name.ifEmpty { u.lastPathSegment ?: "" }), size, mtime)
            }
        }, { Ui.fail(act, it) }) { items ->
            val clash = items.filter { it.name in names }
            if (clash.isEmpty()) return@io queue(items, root, at, "")
            MaterialAlertDialogBuilder(act)
                .setTitle(R.string.exists_title)
                .setMessage(if (clash.size == 1) getString(R.string.exists_one, clash[0].name)
                    else resources.getQuantityString(R.plurals.exists_many, clash.size, clash.size))
                .setPositiveButton(R.string.exists_replace) { _, _ -> queue(items, root, at, "") }
                .setNeutralButton(R.string.exists_keep_both) { _, _ -> queue(items, root, at, "rename") }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    /** [mode] "" uploads a new version over a same-named file, "rename" keeps both. */
    private fun queue(items: List<StartUploadsItem>, root: String, at: Long, mode: String) {
        val resolver = requireContext().contentResolver
        Transfers.add(items.map {
            // The grant must outlive this screen; TransferWorker gives it back when done.
            if (it.pick.uri.scheme == "content") try {
                resolver.takePersistableUriPermission(it.pick.uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (_: Exception) {}
            Transfer(Transfers.newId(), "upload", it.name, it.pick.uri.toString(), root, at,
                mode = mode, mtime = it.mtime).apply { if (it.size > 0) bytes = it.size }
        })
        FileActions.askNotifications(act)
        Ui.snack(requireView(), resources.getQuantityString(R.plurals.uploading_files, items.size, items.size))
    }

    companion object {
        private const val M_BELL = 1
        private const val M_ME = 2
        private const val M_SEARCH = 3
        private const val M_GRID = 4
        private const val M_STARRED = 5
        private const val M_RECENT = 6
        private const val M_TRASH = 7
        private const val M_EMPTY = 8

        /**
         * [rootId] and [parent] place "files" and "trash"; [query] is for "search". [home] marks
         * the Files tab's own instance, the home with the bell and the account in its toolbar.
         */
        fun create(mode: String, rootId: String, parent: Long = 0L, query: String = "",
                   home: Boolean = false) = BrowseFragment().apply {
            arguments = Bundle().apply {
                putString("mode", mode); putString("root", rootId); putLong("parent", parent)
                putString("query", query); putBoolean("home", home)
            }
        }
    }
}
