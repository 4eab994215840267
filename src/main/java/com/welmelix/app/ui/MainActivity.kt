package com.welmelix.app.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.welmelix.app.R
import com.welmelix.app.data.EditBack
import com.welmelix.app.data.Session
import com.welmelix.app.work.CameraUploadWorker
import com.welmelix.app.work.FeedWorker
import com.google.android.material.bottomnavigation.BottomNavigationView

/** Bottom nav (Files / Photos / Shared / Account). Files is the default tab. Top-level screens
 *  are fragments hidden/shown in the FragmentManager, so nothing resets on tab switch, and the
 *  system Back button lets the active section step back before switching tab or closing.
 *  Opens straight to the chosen start screen (intent extra "screen"). */
class MainActivity : AppCompatActivity() {
    private lateinit var nav: BottomNavigationView
    private var tab = "files"   // which section is showing

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the window and every inflated view pick up this theme.
        setTheme(R.style.Theme_WelmeLix)
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Signed-out users are sent to sign-in. finish() keeps Back from returning here, and the
        // early return skips layout and nav setup entirely.
        if (!Session.signedIn) {
            startActivity(Intent(this, SignInActivity::class.java)); finish(); return
        }
        holdSplash()
        setContentView(R.layout.activity_main)

        nav = findViewById(R.id.nav)
        // Item ids not in TABS are ignored, but returning true still marks the item selected.
        nav.setOnItemSelectedListener { item -> TABS.entries.firstOrNull { it.value == item.itemId }?.key?.let { show(it) }; true }
        // Re-tapping Files walks back up to the top folder.
        nav.setOnItemReselectedListener { if (it.itemId == R.id.tabFiles) (current() as? BrowseFragment)?.let { f -> while (f.back()) { } } }

        // System Back: let the active section step back through history first, then Back
        // goes to the Files tab, then closes the app.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // A section that handles Back itself (returns true) consumes it, so no tab switch
                // or close happens.
                val f = current(); if (f is BackHandler && f.back()) return
                // Setting selectedItemId fires the item-selected listener, which calls show().
                if (tab != "files") nav.selectedItemId = R.id.tabFiles else finish()
            }
        })

        // Restored fragments are found again by tag, so show() reuses them instead of adding
        // duplicates. tab is set before show(), so a restored Shared tab does not reload.
        tab = savedInstanceState?.getString("tab") ?: "files"
        show(tab); nav.selectedItemId = TABS[tab] ?: R.id.tabFiles

        // Only on first creation. Recreation does not replay the launch intent or reschedule the
        // workers.
        if (savedInstanceState == null) {
            handle(intent)              // open the screen the intent asked for
            refresh()
            CameraUploadWorker.schedule(this)
            FeedWorker.schedule(this)
        }
    }

    /**
     * A new intent for this running instance opens its requested screen the same way.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handle(intent) }

    private fun handle(intent: Intent?) {
        // A missing extra becomes "", which matches no branch, so unknown or absent screens leave
        // the current tab.
        when (intent?.getStringExtra("screen").orEmpty()) {
            "photos", "shared", "account", "files" -> nav.selectedItemId = TABS[intent!!.getStringExtra("screen")!!] ?: R.id.tabFiles
            "inbox" -> startActivity(Intent(this, ListActivity::class.java).putExtra("what", "inbox"))
            "transfers" -> startActivity(Intent(this, ListActivity::class.java).putExtra("what", "transfers"))
        }
    }

    /** Open a main-nav tab. */
    fun openTab(name: String) { nav.selectedItemId = TABS[name] ?: R.id.tabFiles }

    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); outState.putString("tab", tab) }

    /** Refresh account + camera-sync status. */
    fun refresh() {
        Ui.io(this, this, {
            with(Session) { update(api.me()); api.syncMe().also { updateSync(it) } }
        }, { }) {
            (supportFragmentManager.findFragmentByTag("account") as? AccountFragment)?.render()
            (supportFragmentManager.findFragmentByTag("photos") as? PhotosFragment)?.render()
        }
    }

    /**
     * Each tab's fragment is tagged with its TABS key, so the tag of the showing tab finds it.
     */
    private fun current(): Fragment? = supportFragmentManager.findFragmentByTag(tab)

    /** Show one tab's fragment, hiding the rest (each kept alive in the FragmentManager). */
    fun show(name: String) {
        val id = if (name in TABS) name else "files"
        // commitNow applies synchronously, so the lookups right after and current() already see
        // the new state.
        supportFragmentManager.beginTransaction().apply {
            TABS.keys.forEach { k ->
                val f = supportFragmentManager.findFragmentByTag(k)
                // The fragment is created only on first visit, then just shown and hidden, keeping
                // its state.
                if (k == id) { if (f == null) add(R.id.content, make(k), k) else show(f) }
                else if (f != null) hide(f)
            }
        }.commitNow()
        // Shared reloads only when switching into it from another tab, not on reselect or a repeat
        // show.
        if (id != tab && id == "shared") (supportFragmentManager.findFragmentByTag("shared") as? SharedFragment)?.reload()
        tab = id
    }

    private fun make(tabId: String): Fragment = when (tabId) {
        "photos" -> PhotosFragment()
        "shared" -> SharedFragment()
        "account" -> AccountFragment()
        else -> BrowseFragment.create("files", "p", home = true)
    }

    /**
     * Runs on every return to the foreground, including after each child activity closes.
     */
    override fun onResume() { super.onResume(); EditBack.check(this) }

    /** Keeps the splash (the window background) up for half a second before the first frame draws. */
    private fun holdSplash() {
        val content = findViewById<android.view.View>(android.R.id.content)
        content.viewTreeObserver.addOnPreDrawListener(SplashPreDrawListener(System.currentTimeMillis() + 500, content))
    }

    companion object {
        // Ordered: the first entry is the default tab. Files is the home.
        val TABS = linkedMapOf(
            "files" to R.id.tabFiles,
            "photos" to R.id.tabPhotos,
            "shared" to R.id.tabShared,
            "account" to R.id.tabAccount,
        )
    }
}
