package com.welmelix.app.core

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException

/**
 * Undo / redo history for the editor.
 *
 * Every edit is stored as a single replace-region
 * `(start, removed -> inserted)`: an insertion has an empty `removed`, a
 * deletion has an empty `inserted`, and a replacement has both.
 *
 * Consecutive small edits are coalesced into a single undo step when they occur
 * within [mergeMs] of each other and are contiguous in position, so one undo
 * step covers a run of typing or backspacing rather than a single character.
 */
class EditHistory(
    private val limit: Int = 500,
    private val mergeMs: Long = 1200L,
) {
    data class Change(val start: Int, val removed: String, val inserted: String, val time: Long)

    private val undo = ArrayList<Change>()
    private val redo = ArrayList<Change>()

    val canUndo: Boolean get() = undo.isNotEmpty()
    val canRedo: Boolean get() = redo.isNotEmpty()

    /** Record an edit. */
    fun record(start: Int, removed: String, inserted: String, now: Long = System.currentTimeMillis()) {
        /**
         * A no-op edit returns before redo is cleared, so it leaves redo history intact.
         */
        if (removed == inserted) return
        /**
         * Any real edit discards redo, because those changes assume a document state that no
         * longer exists.
         */
        redo.clear()
        val last = undo.lastOrNull()
        if (last != null && now - last.time < mergeMs) {
            // Typing appends forward: new edit starts where the previous ended.
            if (removed.isEmpty() && last.removed.isEmpty() &&
                start == last.start + last.inserted.length &&
                !inserted.contains('\n') && !last.inserted.endsWith("\n") &&
                inserted.length <= 2
            ) {
                // The merged step keeps the first start and takes the latest time, so the merge
                // window runs from the most recent keystroke. For example, "ab" at 5 then "c" at 7
                // becomes (5, "" -> "abc").
                undo[undo.size - 1] = Change(last.start, "", last.inserted + inserted, now)
                return
            }
            // Backspace extends backwards.
            if (inserted.isEmpty() && last.inserted.isEmpty() &&
                start + removed.length == last.start &&
                removed.length <= 2 && !removed.contains('\n')
            ) {
                // Backspacing moves the start left and puts the newly removed text in front.
                // Deleting "c" at 5 and then "b" at 4 gives (4, "bc" -> "").
                undo[undo.size - 1] = Change(start, removed + last.removed, "", now)
                return
            }
        }
        undo.add(Change(start, removed, inserted, now))
        /**
         * Once the step count passes limit, the oldest step is evicted. With 500, the 501st add
         * drops index 0.
         */
        if (undo.size > limit) undo.removeAt(0)
    }

    /** Returns the change to undo (document must contain its post-state). */
    fun undo(): Change? {
        val c = undo.removeLastOrNull() ?: return null
        redo.add(c)
        return c
    }

    /** Returns the change to redo (document must contain its pre-state). */
    fun redo(): Change? {
        val c = redo.removeLastOrNull() ?: return null
        undo.add(c.copy())
        return c
    }

    fun clear() {
        undo.clear()
        redo.clear()
    }

    companion object {
        /** Apply an undo to [text], returning the restored document. */
        fun applyUndo(text: String, c: Change): String =
            text.substring(0, c.start) + c.removed + text.substring(c.start + c.inserted.length)

        /** Apply a redo to [text], returning the re-applied document. */
        fun applyRedo(text: String, c: Change): String =
            text.substring(0, c.start) + c.inserted + text.substring(c.start + c.removed.length)

        /** Index of [q] in [text] at/after [from], wrapping to 0. -1 if absent. */
        fun find(text: String, q: String, from: Int, ignoreCase: Boolean = true): Int {
            if (q.isEmpty()) return -1
            val f = from.coerceIn(0, text.length)
            val i = text.indexOf(q, f, ignoreCase)
            return if (i >= 0) i else text.indexOf(q, 0, ignoreCase)
        }

        /** Last index of [q] before [from], wrapping to the end. -1 if absent. */
        fun findBack(text: String, q: String, from: Int, ignoreCase: Boolean = true): Int {
            if (q.isEmpty()) return -1
            // A match starting exactly at from is skipped, so repeated calls keep stepping
            // backwards. A from of 0 gives -1 and goes straight to the wrap.
            val f = (from - 1).coerceAtMost(text.length)
            val i = if (f >= 0) text.lastIndexOf(q, f, ignoreCase) else -1
            return if (i >= 0) i else text.lastIndexOf(q, text.length, ignoreCase)
        }

        /** How many times [q] occurs in [text]. */
        fun count(text: String, q: String, ignoreCase: Boolean = true): Int {
            if (q.isEmpty()) return 0
            var n = 0
            var i = text.indexOf(q, 0, ignoreCase)
            // The search resumes after each match, so overlaps are not counted: "aa" in "aaaa"
            // counts 2.
            while (i >= 0) { n++; i = text.indexOf(q, i + q.length, ignoreCase) }
            return n
        }

        /**
         * Decode [bytes] as text. Returns (content, hadBom), or null if the data
         * looks binary (embedded NUL bytes in the first 8KB). Invalid UTF-8 falls
         * back to ISO-8859-1, which maps every byte to one character.
         */
        fun decode(bytes: ByteArray): Pair<String, Boolean>? {
            for (i in 0 until minOf(bytes.size, 8192)) {
                // Only the first 8192 bytes are checked. A NUL byte later on does not reject the
                // data.
                if (bytes[i] == 0.toByte()) return null
            }
            val bom = bytes.size >= 3 && bytes[0] == 0xEF.toByte() &&
                bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()
            val body = if (bom) bytes.copyOfRange(3, bytes.size) else bytes
            return try {
                // A fresh decoder throws on malformed input, unlike String(bytes, UTF_8), which
                // substitutes characters.
                val dec = Charsets.UTF_8.newDecoder()
                Pair(dec.decode(ByteBuffer.wrap(body)).toString(), bom)
            } catch (e: CharacterCodingException) {
                Pair(String(body, Charsets.ISO_8859_1), false)
            }
        }

        /** CRLF if the text contains any CRLF, otherwise LF. */
        fun lineEnding(text: String): String =
            if ("\r\n" in text) "\r\n" else "\n"

        /** Encode [text] back to bytes, restoring [bom] and [ending]. */
        fun encode(text: String, bom: Boolean, ending: String): ByteArray {
            // Line endings are normalised first so existing CRLF does not become CR CR LF.
            val lf = text.replace("\r\n", "\n")
            val out = if (ending == "\r\n") lf.replace("\n", "\r\n") else lf
            val bytes = out.toByteArray(Charsets.UTF_8)
            return if (bom) byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + bytes else bytes
        }
    }
}
