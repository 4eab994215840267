/*
 * Checks EditHistory, an undo stack of text changes, each an offset with the removed and the
 * inserted text. Each record passes an explicit now so merging by time is exact; t() turns a
 * Change into a Triple so a whole change compares in one assert, and applyUndo and applyRedo apply
 * a change to a string.
 */
package com.welmelix.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class EditHistoryTest {
    private fun ch(start: Int, removed: String, inserted: String) = Triple(start, removed, inserted)
    private fun EditHistory.Change?.t() = this?.let { ch(start, removed, inserted) }

    @Test fun oldestStepIsDroppedPastTheLimit() {
        val h = EditHistory(limit = 3)
        // Four records 10 s apart never merge; with limit 3 the first, at offset 0, is dropped, so
        // undo returns offsets 3, 2 and 1 and then null.
        for (i in 0 until 4) h.record(i, "", "x", now = i * 10_000L)
        assertEquals(ch(3, "", "x"), h.undo().t())
        assertEquals(ch(2, "", "x"), h.undo().t())
        assertEquals(ch(1, "", "x"), h.undo().t())
        assertNull(h.undo())
    }

    @Test fun typingAndBackspacingCoalesceWithinTheWindow() {
        val h = EditHistory(mergeMs = 1200)
        h.record(5, "", "ab", now = 0)
        h.record(7, "", "c", now = 1000)
        h.record(8, "", "d", now = 2000)      // window runs from the latest keystroke
        h.record(9, "", "\n", now = 2100)     // a newline starts a new step
        h.record(10, "", "e", now = 2200)     // nothing merges onto a newline
        h.record(11, "", "f", now = 9000)     // too late
        assertEquals(ch(11, "", "f"), h.undo().t())
        assertEquals(ch(10, "", "e"), h.undo().t())
        assertEquals(ch(9, "", "\n"), h.undo().t())
        // ab, c and d merged into one step at offset 5, since each came within 1200 ms of the
        // previous keystroke and right after its text.
        assertEquals(ch(5, "", "abcd"), h.undo().t())
        h.record(5, "c", "", now = 20_000)
        // Backspacing merges too: removing c at 5 and then b at 4 gives one step removing bc at 4,
        // while z at 9 does not touch it and stands alone.
        h.record(4, "b", "", now = 20_100)
        h.record(9, "z", "", now = 20_200)    // not adjacent
        assertEquals(ch(9, "z", ""), h.undo().t())
        assertEquals(ch(4, "bc", ""), h.undo().t())
    }

    @Test fun newEditClearsRedoButANoOpDoesNot() {
        val h = EditHistory()
        h.record(5, "", " world", now = 0)
        val c = h.undo()!!
        assertEquals("hello", EditHistory.applyUndo("hello world", c))
        // Replacing x with x changes nothing, so it is not recorded and the pending redo survives.
        h.record(0, "x", "x", now = 10_000)
        assertEquals("hello world", EditHistory.applyRedo("hello", h.redo()!!))
        h.undo()
        h.record(0, "", "y", now = 20_000)
        assertFalse(h.canRedo)
        assertNull(h.redo())
    }
}
