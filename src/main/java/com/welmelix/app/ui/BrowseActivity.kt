/*
 * Checks the session, then shows one BrowseFragment configured from the intent's mode, root,
 * parent and query extras, and routes Back through it. The companion's intent() builds the
 * matching launch Intent, and each resume hands the activity to EditBack.check.
 */
package com.welmelix.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.welmelix.app.R
import com.welmelix.app.data.EditBack
import com.welmelix.app.data.Session

/**
 * Hosts a [BrowseFragment] built from the intent's extras. Back is offered to the
 * fragment first and closes the activity when the fragment does not handle it.
 */
class BrowseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Without a signed-in session, the activity closes before any content is set.
        if (!Session.signedIn) return finish()

        // A fixed id lets the fragment manager restore the fragment into this container after
        // recreation.
        val host = FrameLayout(this).apply { id = R.id.host }
        setContentView(host)
        // This runs only on first creation; after recreation, the restored fragment is kept
        // instead of being replaced by a new one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(host.id, BrowseFragment.create(
                    intent.getStringExtra("mode") ?: "files",
                    intent.getStringExtra("root") ?: "",
                    intent.getLongExtra("parent", 0L),
                    intent.getStringExtra("query") ?: ""))
                .commit()
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val current = supportFragmentManager.findFragmentById(host.id)
                // Fragments that are not BackHandlers, or that decline, let Back close the
                // activity.
                if (current !is BackHandler || !current.back()) finish()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        EditBack.check(this)
    }

    companion object {
        fun intent(context: Context, mode: String, root: String = "",
                   parent: Long = 0L, path: String = "", name: String = "",
                   query: String = ""): Intent =
            Intent(context, BrowseActivity::class.java)
                .putExtra("mode", mode).putExtra("root", root).putExtra("parent", parent)
                .putExtra("path", path).putExtra("name", name).putExtra("query", query)
    }
}
