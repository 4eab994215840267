/*
 * Checks PreviewActivity by tapping uploaded entries through FileActions.tap in a fresh
 * MainActivity and building the PreviewActivity from the intent that tap starts. upload boots the
 * harness, signs in a new account and returns the entries in the order given, all with the same
 * taken time, and page waits until the pager's inner RecyclerView has bound a position. The tests
 * cover paging between images, docx text and its unreadable case, the head of an oversized text
 * file, and audio played from a local copy along with a player error.
 */
package com.welmelix.app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.MaterialToolbar
import com.welmelix.app.Harness
import com.welmelix.app.R
import com.welmelix.app.core.BytesSource
import com.welmelix.app.core.Entry
import com.welmelix.app.core.Uploader
import com.welmelix.app.data.Session
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** PreviewActivity as FileActions.tap opens it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PreviewTest {

    /** Signs a new account in and uploads [files] (name to bytes) to its top folder, in order. */
    private fun upload(vararg files: Pair<String, ByteArray>): List<Entry> {
        // Every upload call boots and signs in again, so a test calls it once, with all the files
        // it needs.
        Harness.boot()
        Harness.signIn()
        return files.map { (name, bytes) ->
            Uploader(Session.api, Session.blockSize).upload(BytesSource(bytes), "p", 0L, name, 1_700_000_000_000L).entry
        }
    }

    /** Taps [e] among [siblings] in MainActivity and opens the PreviewActivity that starts. */
    private fun tap(e: Entry, siblings: List<Entry> = listOf(e)): PreviewActivity {
        // Each tap builds its own MainActivity, which is why one test can tap twice; the started
        // intent must name PreviewActivity.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        FileActions.tap(main, e, siblings)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(PreviewActivity::class.java.name, next.component!!.className)
        // The started intent is handed to buildActivity so PreviewActivity gets the extras that
        // tap put on it.
        return Robolectric.buildActivity(PreviewActivity::class.java, next).setup().get()
    }

    private fun pager(a: PreviewActivity) = a.findViewById<ViewPager2>(R.id.pager)

    /** The page at [p] once it is bound. */
    private fun page(a: PreviewActivity, p: Int): View {
        // A ViewPager2's first child is its RecyclerView, and pages are bound lazily, so the wait
        // is needed before reading a page.
        val list = pager(a).getChildAt(0) as RecyclerView
        Harness.waitFor { list.findViewHolderForAdapterPosition(p) != null }
        return list.findViewHolderForAdapterPosition(p)!!.itemView
    }

    private fun note(page: View) = page.findViewById<TextView>(R.id.pageNote)

    /**
     * A 40 by 30 and a 30 by 40 picture give one landscape and one portrait image.
     */
    private fun png(w: Int, h: Int) = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /**
     * The zip holds only word/document.xml; use closes the zip stream, which writes its directory,
     * before the bytes are taken.
     */
    private fun docx(xml: String) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use {
            it.putNextEntry(ZipEntry("word/document.xml"))
            it.write(xml.toByteArray())
            it.closeEntry()
        }
    }.toByteArray()

    @Test
    fun imagesOpenOnTheTappedOneAndPageToTheOther() {
        // Tapping the second of two siblings opens the pager on item 1, with the title b.png and a
        // subtitle starting with viewer_count for 2 and 2.
        val (first, second) = upload("a.png" to png(40, 30), "b.png" to png(30, 40))
        val a = tap(second, listOf(first, second))
        val bar = a.findViewById<MaterialToolbar>(R.id.toolbar)
        assertEquals(1, pager(a).currentItem)
        assertEquals("b.png", bar.title)
        assertTrue(bar.subtitle!!.startsWith(a.getString(R.string.viewer_count, 2, 2)))
        val shown = page(a, 1).findViewById<ImageView>(R.id.pageImage)
        Harness.waitFor { shown.drawable != null }

        // Switching to page 0 without animation makes the title and the subtitle follow to a.png
        // and viewer_count for 1 and 2.
        pager(a).setCurrentItem(0, false)
        val other = page(a, 0).findViewById<ImageView>(R.id.pageImage)
        Harness.waitFor { other.drawable != null }
        assertEquals("a.png", bar.title)
        assertTrue(bar.subtitle!!.startsWith(a.getString(R.string.viewer_count, 1, 2)))
    }

    @Test
    fun docxShowsItsParagraphs_notADocxCannotBeRead() {
        val w = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"
        // fake.docx carries a docx name but plain text bytes, so it cannot be opened as a zip.
        val (doc, bad) = upload(
            "letter.docx" to docx("""<?xml version="1.0"?><w:document xmlns:w="$w"><w:body>""" +
                "<w:p><w:r><w:t>Dear </w:t></w:r><w:r><w:t>friend,</w:t></w:r></w:p><w:p/>" +
                "<w:p><w:r><w:t>See you soon.</w:t></w:r></w:p></w:body></w:document>"),
            "fake.docx" to "plain words, not a zip".toByteArray(),
        )
        val a = tap(doc, listOf(doc, bad))
        // A docx opens on its own, without its siblings.
        assertEquals(1, pager(a).adapter!!.itemCount)
        val text = page(a, 0).findViewById<TextView>(R.id.text)
        Harness.waitFor { text.isShown }
        // Runs in a paragraph join with no separator, so Dear and friend, become one line;
        // paragraphs are split by a blank line, and the empty paragraph adds no extra gap, or four
        // newlines would stand between the two lines.
        assertEquals(a.getString(R.string.docx_preview) + "\n\nDear friend,\n\nSee you soon.", text.text.toString())

        // The broken file is tapped alone, and its page shows docx_cannot_read as its note.
        val b = tap(bad)
        val p = page(b, 0)
        Harness.waitFor { note(p).isShown }
        assertEquals(b.getString(R.string.docx_cannot_read), note(p).text)
    }

    @Test
    fun textPastTheEditorsLimitShowsItsStart() {
        // "é" straddles the cut at TEXT_HEAD bytes, so it is left out rather than read as Latin-1.
        val head = "a".repeat(PreviewActivity.TEXT_HEAD - 1)
        // head fills TEXT_HEAD - 1 bytes and é takes the next two in UTF-8, the bytes TEXT_HEAD -
        // 1 and TEXT_HEAD, so a cut after TEXT_HEAD bytes halves it; the 2 MiB of b push the file
        // past the limit.
        val (log) = upload("big.log" to (head + "é" + "b".repeat(2 * 1024 * 1024)).toByteArray())
        val a = tap(log)
        val text = page(a, 0).findViewById<TextView>(R.id.text)
        Harness.waitFor { text.isShown }
        // The shown text is the text_too_large notice, a blank line and the head alone, with none
        // of é or b.
        assertEquals(a.getString(R.string.text_too_large) + "\n\n" + head, text.text.toString())
    }

    @Test
    fun audioPlaysFromALocalCopy_aPlayerFailureIsShown() {
        // 100,000 bytes counting 0 to 250 over and over, so a copy that is cut short or shifted
        // would not match.
        val bytes = ByteArray(100_000) { (it % 251).toByte() }
        val (song) = upload("song.mp3" to bytes)
        val a = tap(song)
        val p = page(a, 0)
        val video = p.findViewById<VideoView>(R.id.video)
        Harness.waitFor { video.isShown }
        assertEquals("song.mp3", p.findViewById<TextView>(R.id.audioName).text)
        val copy = File(shadowOf(video).videoURIString.removePrefix("file://"))
        assertArrayEquals(bytes, copy.readBytes())

        // Calling the error listener as the player would makes the page hide the video and show
        // media_cannot_play as its note.
        shadowOf(video).onErrorListener.onError(null, 1, 0)
        assertEquals(a.getString(R.string.media_cannot_play), note(p).text)
        assertTrue(note(p).isShown && !video.isShown)
    }
}
