/*
 * Lets the user pick a destination folder among the signed-in session's writable roots and returns
 * it as a "root" string and "parent" id. The state is root (null while the place list is shown),
 * parent (0 for a root's top level) and crumbs (the folders walked into). Row clicks, the
 * new-folder action, Back and state restore each change that state and then call load(), which
 * redraws the path and list. Each load() takes a new seq number, and only the newest request's
 * result is applied.
 */
package com.welmelix.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welmelix.app.R
import com.welmelix.app.core.Crumb
import com.welmelix.app.core.Entry
import com.welmelix.app.core.Root
import com.welmelix.app.data.Session
import com.google.android.material.appbar.MaterialToolbar

// ── Folder picker ──────────────────────────────────────────────────────────
// Choose a folder in a place you may write to (your personal space, a team
// folder or a writable shared folder), optionally inside a new subfolder.

class FolderPickerActivity : AppCompatActivity() {

    private var root: Root? = null
    private var parent = 0L
    private var crumbs: List<Crumb> = emptyList()
    /**
     * Id of an entry that is left out of every listing, taken from the "exclude" extra; 0 when the
     * caller passes none.
     */
    private var exclude = 0L
    /**
     * Goes up by one on each load(); an async callback whose captured number no longer matches was
     * overtaken by a later navigation and does nothing.
     */
    private var seq = 0

    private lateinit var adapter: EntryAdapter
    private lateinit var busy: View
    private lateinit var note: TextView
    private lateinit var path: TextView
    private lateinit var choose: Button
    private lateinit var newFolder: Button

    /**
     * Re-read from Session on each access, so the count checked by Back and startup reflects the
     * current session.
     */
    private val places get() = Session.roots.filter { it.canWrite }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Without a session there is nothing to list, so the activity closes before inflating any
        // views.
        if (!Session.signedIn) { finish(); return }
        setContentView(R.layout.activity_picker)
        Ui.insets(findViewById(R.id.toolbar), top = true, bottom = false)
        Ui.insets(findViewById(R.id.pickerBar), top = false, bottom = true)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.picker_title)
        toolbar.setNavigationOnClickListener { setResult(RESULT_CANCELED); finish() }

        busy = findViewById(R.id.pickerBusy)
        note = findViewById(R.id.pickerNote)
        path = findViewById(R.id.pickerPath)
        choose = findViewById(R.id.pickerChoose)
        newFolder = findViewById(R.id.pickerNewFolder)

        choose.text = intent.getStringExtra("label") ?: getString(R.string.picker_choose)
        exclude = intent.getLongExtra("exclude", 0L)

        // A row that carries a root is a place, which opens at its top level with an empty trail;
        // any other row is a folder, which is appended to the trail and becomes the parent.
        adapter = EntryAdapter(
            onClick = { row ->
                if (row.root != null) {
                    root = row.root; parent = 0; crumbs = emptyList()
                } else {
                    crumbs = crumbs + Crumb(row.entry.id, row.entry.name)
                    parent = row.entry.id
                }
                load()
            },
            onMore = {},
        ).also { it.showMore = false }
        findViewById<RecyclerView>(R.id.pickerList).apply {
            layoutManager = LinearLayoutManager(this@FolderPickerActivity)
            adapter = this@FolderPickerActivity.adapter
            Ui.plainFocus(this)
        }

        choose.setOnClickListener {
            val r = root ?: return@setOnClickListener
            // The result is only produced once a root is set, so a caller never receives a missing
            // root.
            setResult(RESULT_OK, Intent().putExtra("root", r.root).putExtra("parent", parent))
            finish()
        }

        newFolder.setOnClickListener {
            val r = root ?: return@setOnClickListener
            // Parent and trail are captured at click time so that the created folder is attached
            // to the trail it was made in, even if navigation changes before the mkdir call
            // returns.
            val at = parent
            val trail = crumbs
            Ui.prompt(this, R.string.new_folder, R.string.name, "", R.string.create) { name ->
                Ui.io(this, this, { Session.api.mkdir(r.root, at, name) }, { Ui.fail(this, it) }) { e ->
                    crumbs = trail + Crumb(e.id, e.name)
                    parent = e.id; load()
                }
            }
        }

        // Back walks up the tree, then out to the place list.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // In a subfolder, Back drops one crumb and makes the new last crumb the parent;
                // dropping the only crumb leaves parent 0, the root's top level.
                if (root != null && parent != 0L) {
                    crumbs = crumbs.dropLast(1)
                    parent = crumbs.lastOrNull()?.id ?: 0L
                    load()
                } else if (root != null && places.size > 1) {
                    root = null; load()
                } else {
                    setResult(RESULT_CANCELED); finish()
                }
            }
        })

        if (savedInstanceState != null) {
            root = Session.root(savedInstanceState.getString("root", ""))
            parent = savedInstanceState.getLong("parent")
            val ids = savedInstanceState.getLongArray("crumbIds") ?: LongArray(0)
            val names = savedInstanceState.getStringArray("crumbNames") ?: emptyArray()
            // Crumbs are restored from two parallel arrays by index, and a missing name becomes an
            // empty string rather than failing.
            crumbs = ids.indices.map { Crumb(ids[it], names.getOrElse(it) { "" }) }
        } else if (places.size <= 1) {
            // Only one place to save to — no need to choose.
            root = places.firstOrNull() ?: Session.root("p")
        }
        load()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // When no root is chosen, an empty string is saved in its place.
        outState.putString("root", root?.root ?: "")
        outState.putLong("parent", parent)
        outState.putLongArray("crumbIds", crumbs.map { it.id }.toLongArray())
        outState.putStringArray("crumbNames", crumbs.map { it.name }.toTypedArray())
    }

    private fun rootName(r: Root) =
        if (r.type == "personal") getString(R.string.root_personal) else r.name

    private fun load() {
        val gen = ++seq
        val r = root
        choose.isEnabled = r != null
        newFolder.isEnabled = r != null
        note.visibility = View.GONE
        // For example, root "Team" with crumbs Docs and Old reads "Team  ›  Docs  ›  Old".
        path.text = if (r == null) getString(R.string.picker_places)
            else (listOf(rootName(r)) + crumbs.map { it.name }).joinToString("  ›  ")

        if (r == null) {
            busy.visibility = View.INVISIBLE
            adapter.submit(places.map { pl ->
                val entry = Entry(0L, 0L, rootName(pl), true, 0L, "", 0L, 0L, 0L)
                val tag = when (pl.type) {
                    "personal" -> getString(R.string.root_personal_text)
                    "team" -> getString(R.string.root_team)
                    else -> getString(R.string.root_shared_by, pl.owner)
                }
                Row(entry, pl.copy(name = rootName(pl)), tag)
            })
            return
        }

        busy.visibility = View.VISIBLE
        // The previous folder's rows are cleared while the request runs, so they cannot be tapped
        // against the new parent.
        adapter.submit(emptyList())
        val at = parent
        Ui.io(this, this, { Session.api.list(r.root, at) },
            { e ->
                if (gen == seq) {
                    busy.visibility = View.INVISIBLE
                    note.visibility = View.VISIBLE
                    note.text = Ui.text(this, e)
                    // After a failed listing the current folder is unconfirmed, so choosing it or
                    // creating in it is blocked.
                    choose.isEnabled = false
                    newFolder.isEnabled = false
                }
            },
            { listing ->
                if (gen == seq) {
                    busy.visibility = View.INVISIBLE
                    val dirs = listing.entries.filter { it.dir && it.id != exclude }
                    // The modified value is scaled by 1000 before formatting, so it is treated as
                    // seconds and converted to milliseconds.
                    adapter.submit(dirs.map { Row(it, null, Ui.ago(this, it.modified * 1000)) })
                    note.visibility = if (dirs.isEmpty()) View.VISIBLE else View.GONE
                    // The text is always set, but it is only visible when no folders remain after
                    // filtering.
                    note.setText(R.string.picker_no_folders)
                }
            },
        )
    }

    companion object {
        /**
         * Builds the launch intent; the label replaces the choose button's default text.
         */
        fun intent(context: Context, label: String, exclude: Long = 0L) =
            Intent(context, FolderPickerActivity::class.java)
                .putExtra("label", label)
                .putExtra("exclude", exclude)
    }
}
