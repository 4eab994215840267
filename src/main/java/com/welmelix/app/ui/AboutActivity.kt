package com.welmelix.app.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.welmelix.app.R
import com.welmelix.app.data.Session
import com.google.android.material.appbar.MaterialToolbar
import java.util.Calendar

/** About the app: links and (tap the version) the developer override that repoints the Base Url. */
class AboutActivity : AppCompatActivity() {

    /**
     * Counts version taps and is reset only when the prompt opens, so the taps need not come
     * quickly; the count is lost if the activity is recreated.
     */
    private var taps = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        Ui.insets(findViewById(R.id.aboutBody), bottom = true)

        findViewById<TextView>(R.id.aboutVersion).apply {
            text = getString(R.string.version_line, "1.0.0")
            setOnClickListener { developer() }
        }
        // The year shown is the current calendar year, raised to a fixed minimum if the device
        // clock reports an earlier one.
        findViewById<TextView>(R.id.aboutCopy).text = getString(
            R.string.about_copy,
            Calendar.getInstance().get(Calendar.YEAR).coerceAtLeast(2026)
        )
        // The powered-by badge and its link open the same page.
        val powered = View.OnClickListener { Ui.openUrl(this, "https://maker.example/powered-by") }
        findViewById<View>(R.id.aboutPowered).setOnClickListener(powered)
        findViewById<View>(R.id.aboutPoweredLink).setOnClickListener(powered)

        val links = findViewById<LinearLayout>(R.id.aboutLinks)
        // One tappable row per link, with an external-link marker.
        fun link(icon: Int, title: Int, info: String, url: String) {
            // The row is inflated against links without being attached, so it gets that parent's
            // layout params; addView at the end attaches it.
            val row = layoutInflater.inflate(R.layout.item_line, links, false)
            row.findViewById<ImageView>(R.id.lineIcon).setImageResource(icon)
            row.findViewById<TextView>(R.id.lineTitle).setText(title)
            row.findViewById<TextView>(R.id.lineInfo).text = info
            row.findViewById<ImageButton>(R.id.lineMore).apply {
                setImageResource(R.drawable.ic_external)
                visibility = View.VISIBLE
                // A non-clickable button does not consume touches, so a tap on the marker reaches
                // the row's listener.
                isClickable = false
            }
            row.setOnClickListener { Ui.openUrl(this, url) }
            links.addView(row)
        }

        // substringAfter drops the scheme and its separator; if the base has no "://", the whole
        // string is shown.
        link(R.drawable.ic_globe, R.string.about_website, Session.base().substringAfter("://"), "")
        link(R.drawable.ic_docs, R.string.help_docs, getString(R.string.help_docs_text),
            Session.server.docsUrl.ifEmpty { "docs" })
        link(R.drawable.ic_roadmap, R.string.help_roadmap, getString(R.string.help_roadmap_text), "roadmap")
        link(R.drawable.ic_lock, R.string.about_privacy, getString(R.string.about_privacy_text), "privacy")
        link(R.drawable.ic_doc, R.string.about_terms, getString(R.string.about_terms_text), "terms")
    }

    /** Tapping the version repeatedly opens the developer override for the server address. */
    private fun developer() {
        taps++
        if (taps < 5) return
        taps = 0
        // Saving stores the entered address as the override, except that one fixed address clears
        // the override to empty.
        Ui.prompt(
            this, R.string.dev_server, R.string.dev_server_hint, Session.devServer,
            R.string.save) { url ->
                Session.devServer = if (url == "https://cloud.example") "" else url
                Toast.makeText(this, getString(R.string.dev_server_set, Session.base()), Toast.LENGTH_LONG).show()
            }
    }

}
