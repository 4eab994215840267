/*
 * Shows sharing data in one list under four tabs: roots shared into the workspace, entries shared
 * by the user, links, and file requests. Every tab select or reselect, swipe, and external reload
 * goes through load. It tags the request with a sequence number, fetches through Ui.io, and
 * applies the result only if no newer load has started. The first two tabs fill the entry adapter
 * and the last two fill the line adapter. Empty and error states share one panel, which load hides
 * and empty or fail fill in again.
 */
package com.welmelix.app.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welmelix.app.R
import com.welmelix.app.core.Entry
import com.welmelix.app.core.FileRequest
import com.welmelix.app.core.Link
import com.welmelix.app.core.Root
import com.welmelix.app.data.Session
import com.google.android.material.tabs.TabLayout

// Shared with me (roots shared into your workspace), Shared by me, links and
// file requests.
class SharedFragment : Fragment(R.layout.fragment_shared) {
    private lateinit var list: RecyclerView
    private lateinit var busy: com.google.android.material.progressindicator.LinearProgressIndicator
    private lateinit var swipe: androidx.swiperefreshlayout.widget.SwipeRefreshLayout
    private val act get() = requireActivity() as androidx.appcompat.app.AppCompatActivity
    private val entryAdapter = EntryAdapter({ click(it) }, { more(it) })
    private val lineAdapter = LineAdapter()
    /**
     * Each load increments this and its callbacks compare their captured value against it. For
     * example, tab 0 loads as 1, then a switch to tab 2 loads as 2. When tab 0's reply arrives, 1
     * != 2, so it is dropped instead of overwriting the links.
     */
    private var seq = 0
    /**
     * Positions 0 to 3 follow the order the tabs are added below; load sends any position above 2
     * to the requests branch.
     */
    private var tab = 0         // TabLayout position

    override fun onViewCreated(view: View, state: Bundle?) {
        list = view.findViewById(R.id.list)
        list.layoutManager = LinearLayoutManager(requireContext())
        Ui.plainFocus(list)
        busy = view.findViewById(R.id.busy)
        swipe = view.findViewById(R.id.swipe)
        swipe.setColorSchemeResources(R.color.brand)
        swipe.setProgressBackgroundColorSchemeResource(R.color.card)
        swipe.setOnRefreshListener { load() }
        val tabs = view.findViewById<TabLayout>(R.id.tabs)
        intArrayOf(R.string.shared_with_me, R.string.shared_by_me,
            R.string.shared_links, R.string.shared_requests).forEach {
            tabs.addTab(tabs.newTab().setText(it))
        }
        // Restored and selected before the listener is attached, so this select triggers no load;
        // the single load at the end covers it.
        tab = state?.getInt("tab") ?: 0
        tabs.getTabAt(tab)?.select()
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(t: TabLayout.Tab) { tab = t.position; load() }
            override fun onTabReselected(t: TabLayout.Tab) { load() }
            override fun onTabUnselected(t: TabLayout.Tab) {}
        })
        load()
    }

    // Keep the picked tab across recreation.
    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putInt("tab", tab)
    }

    /**
     * Guarded because load touches busy and swipe, which are only assigned in onViewCreated.
     */
    fun reload() { if (view != null) load() }

    private fun load() {
        val my = ++seq
        busy.visibility = View.VISIBLE
        // Clears any empty or error panel left from the previous tab before the new result
        // arrives.
        hideEmpty()
        when (tab) {
            0 -> Ui.io(this, requireContext(), {
                // Roots shared into your workspace; personal roots excluded.
                val me = Session.api.syncMe()
                Session.updateSync(me)
                me.roots.filter { it.type != "personal" }
            }, {
                fail(my, it)
            }) { roots ->
                if (my != seq) return@io
                done(); list.adapter = entryAdapter
                // One folder row per shared root.
                entryAdapter.submit(roots.map {
                    // The Entry carries only the root's name and a dir flag. The Root itself
                    // travels in the Row, and click checks it first.
                    Row(Entry(0L, 0L, it.name, true, 0L, "", 0L, 0L, 0L),
                        it, rootInfo(it))
                })
                if (roots.isEmpty()) empty(R.drawable.ill_shared,
                    R.string.empty_with_me_title, R.string.empty_with_me)
            }
            1 -> Ui.io(this, requireContext(), {
                Session.api.sharedByMe()
            }, {
                fail(my, it)
            }) { entries ->
                if (my != seq) return@io
                done(); list.adapter = entryAdapter
                val context = requireContext()
                entryAdapter.submit(entries.map {
                    // The labels come first, then the path with its trailing slash trimmed. A
                    // shared entry with a link at "/Docs/" reads people label · link label ·
                    // /Docs. The path "/" trims to "" and is filtered out. With no flags, the text
                    // ends up empty and falls back to how long ago the entry was recorded.
                    val d = (buildList {
                        if (it.shared) add(getString(R.string.shared_people))
                        if (it.link) add(getString(R.string.shared_link))
                    } + listOf(it.path.trimEnd('/')).filter { p -> p.isNotEmpty() })
                        .joinToString(" · ").ifEmpty { Ui.ago(context, it.whenMs) }
                    Row(it, null, d)
                })
                if (entries.isEmpty()) empty(R.drawable.ill_shared,
                    R.string.empty_by_me_title, R.string.empty_by_me)
            }
            2 -> Ui.io(this, requireContext(), {
                Session.api.links()
            }, {
                fail(my, it)
            }) { items ->
                if (my != seq) return@io
                done(); showLinks(items)
            }
            else -> Ui.io(this, requireContext(), {
                Session.api.requests()
            }, {
                fail(my, it)
            }) { items ->
                if (my != seq) return@io
                done(); showRequests(items)
            }
        }
    }

    private fun rootInfo(r: Root): String {
        // Locked wins over canWrite, so a locked root that is also writable still shows the locked
        // role.
        val role = getString(
            when {
                r.locked -> R.string.role_locked
                r.canWrite -> R.string.role_editor
                else -> R.string.role_viewer
            })
        // A team root names the workspace; any other root says who shared it.
        val head = if (r.type == "team")
            // A blank workspace name is shown as "-".
            getString(R.string.root_team_text, Session.workspace.name.ifEmpty { "-" })
        else getString(R.string.root_shared_by, r.owner)
        return "$head · $role"
    }

    private fun showLinks(items: List<Link>) {
        list.adapter = lineAdapter
        val tint = ContextCompat.getColor(requireContext(), R.color.brand)
        lineAdapter.submit(items.map { link ->
            val name = if (link.gone) getString(R.string.link_gone, link.name)
                else link.name.ifEmpty { link.url }
            Line(if (link.dir) R.drawable.ic_folder else R.drawable.ic_link, name,
                FileActions.linkInfo(act, link), moreIcon = R.drawable.ic_qr,
                moreLabel = getString(R.string.link_qr), tint = tint,
                click = { FileActions.linkMenu(act, link) { load() } },
                more = { FileActions.qr(act, link.url, link.name) })
        })
        if (items.isEmpty()) {
            empty(R.drawable.ill_links, R.string.empty_links_title, R.string.empty_links)
            // Without the feature, the empty state offers the upgrade.
            if (!Session.has("share_links")) upgradeButton("share_links")
        }
    }

    private fun showRequests(items: List<FileRequest>) {
        list.adapter = lineAdapter
        val tint = ContextCompat.getColor(requireContext(), R.color.brand)
        lineAdapter.submit(items.map { fr ->
            Line(R.drawable.ic_request, fr.title.ifEmpty { fr.folder },
                FileActions.requestInfo(act, fr), moreIcon = R.drawable.ic_qr,
                moreLabel = getString(R.string.link_qr), tint = tint,
                click = { FileActions.requestMenu(act, fr) { load() } },
                more = { FileActions.qr(act, fr.url, fr.title) })
        })
        if (items.isEmpty()) {
            empty(R.drawable.ill_links, R.string.empty_requests_title, R.string.empty_requests)
            // Same upgrade offer as links, keyed to the file request feature.
            if (!Session.has("file_requests")) upgradeButton("file_requests")
        }
    }

    // A shared root opens at its top; a folder opens by id inside its root
    // (if that root is known); a file is tapped open.
    private fun click(row: Row) {
        // Root rows always open at the root's top and skip the entry logic.
        row.root?.let {
            startActivity(BrowseActivity.intent(requireContext(), "files", it.root))
            return
        }
        val e = row.entry
        if (e.dir) {
            // A folder opens only when Session knows its root; otherwise the tap does nothing.
            val w = Session.root(e.root)
            if (w != null) startActivity(
                BrowseActivity.intent(requireContext(), "files", w.root, e.id))
        } else FileActions.tap(act, e)
    }

    // Options sheet for a row: share, people (when allowed) and open.
    private fun more(row: Row) {
        val e = row.entry
        // May be null; share still receives it, but the people action below requires it.
        val w = Session.root(e.root)
        Ui.Sheet(act, e.name, e.path.trimEnd('/')) { t, io -> Ui.tile(t, io, e) }.apply {
            action(R.drawable.ic_share, R.string.share) {
                FileActions.share(act, e, w) { load() }
            }
            // People management needs a folder in a root you can manage.
            if (e.dir && w != null && w.canManage)
                action(R.drawable.ic_people, R.string.people_action) {
                    FileActions.people(act, e.id, e.name) { load() }
                }
            action(R.drawable.ic_open, R.string.open) { click(row) }
        }.show()
    }

    /**
     * Stops both the bar and the pull-to-refresh spinner, since a load may have started from
     * either.
     */
    private fun done() { busy.visibility = View.GONE; swipe.isRefreshing = false }

    private fun fail(my: Int, e: com.welmelix.app.core.ApiException) {
        // Ignores stale failures and failures that arrive after the view is gone.
        if (my != seq || view == null) return
        done()
        // Both adapters are cleared because either one may be attached to the list.
        entryAdapter.submit(emptyList())
        lineAdapter.submit(emptyList())
        // Text 0 leaves the message untouched in empty; the next line fills it with the error's
        // text.
        empty(R.drawable.ill_offline_cloud, R.string.error_title, 0)
        requireView().findViewById<TextView>(R.id.emptyText).text = Ui.text(requireContext(), e)
    }

    /**
     * Null-safe, so it does nothing if there is no view.
     */
    private fun hideEmpty() { view?.findViewById<View>(R.id.empty)?.visibility = View.GONE }

    private fun empty(art: Int, title: Int, text: Int) {
        val v = view ?: return
        v.findViewById<View>(R.id.empty).visibility = View.VISIBLE
        v.findViewById<ImageView>(R.id.emptyArt).setImageResource(art)
        v.findViewById<TextView>(R.id.emptyTitle).setText(title)
        if (text != 0) v.findViewById<TextView>(R.id.emptyText).setText(text)
        // Every empty state starts with the button hidden; only upgradeButton shows it again.
        v.findViewById<View>(R.id.emptyButton).visibility = View.GONE
    }

    // Turns the empty-state button into an upgrade offer for the feature.
    private fun upgradeButton(feature: String) {
        // Called only right after empty, from results that already passed the stale check.
        requireView().findViewById<com.google.android.material.button.MaterialButton>(
            R.id.emptyButton).apply {
            visibility = View.VISIBLE
            setText(R.string.upgrade_button)
            setOnClickListener { Ui.upgrade(requireActivity(), feature) }
        }
    }
}
