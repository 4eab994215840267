/*
 * Checks Annotations, which keeps marks per page with undo and redo, on two paths: writing every
 * mark kind to JSON and reading it back, and erasing, undoing and redoing on one page. The round
 * trip reads from the JSON text, not the original object, so only what the text carries is tested,
 * and a deliberately damaged page shows how the reader treats unknown or badly keyed input.
 */
package com.welmelix.app.core

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AnnotationsTest {
    /**
     * Builds an ink mark with a fixed colour and width, so each test varies only the tool and the
     * point list, which the erase test treats as x, y pairs along the stroke.
     */
    private fun ink(tool: String, vararg p: Float) = Mark.Ink(tool, 0x7f00ff00, 0.004f, p)

    @Test fun everyMarkKindSurvivesAJsonRoundTrip() {
        val a = Annotations()
        a.add(0, ink("pen", 0.1f, 0.2f, 0.3f, 0.4f))
        a.add(0, ink("highlighter", 0.5f, 0.5f))
        a.add(3, Mark.Text(0.25f, 0.75f, "Hi\nthere", 0.04f, -16776961))
        a.add(3, Mark.Sign(0.6f, 0.8f, 0.3f, Signature(listOf(floatArrayOf(0f, 0f, 1f, 0.3f)), 0.35f), 0xff112233.toInt()))
        val json = a.toJson()
        // An unknown mark type is dropped and the rest of the page kept; a non-numeric page is skipped.
        json.getJSONObject("pages").getJSONArray("3").put(JSONObject().put("t", "laser"))
        json.getJSONObject("pages").put("x", org.json.JSONArray())
        // Parsing a fresh JSONObject from the string means the check covers what is actually
        // written out, not the live object that toJson built.
        val b = Annotations.fromJson(JSONObject(json.toString()))

        assertEquals(setOf(0, 3), b.pagesWithMarks())
        // A loaded set starts with an empty history: nothing can be undone, even though four adds
        // built the source.
        assertFalse(b.canUndo)
        val (pen, hl) = b.marks(0).map { it as Mark.Ink }
        assertEquals("pen", pen.tool); assertEquals(0x7f00ff00, pen.color); assertEquals(0.004f, pen.width)
        assertArrayEquals(floatArrayOf(0.1f, 0.2f, 0.3f, 0.4f), pen.points, 0f)
        // Both strokes were built by ink() with the same arguments apart from tool and points, so
        // the highlighter flag can only follow from the stored tool name.
        assertTrue(hl.highlighter)
        assertArrayEquals(floatArrayOf(0.5f, 0.5f), hl.points, 0f)
        // Two marks, not three: the appended laser entry was dropped while the text and signature
        // on the same page were kept.
        assertEquals(2, b.marks(3).size)
        val text = b.marks(3)[0] as Mark.Text
        assertEquals(listOf(0.25f, 0.75f, 0.04f), listOf(text.x, text.y, text.size))
        assertEquals("Hi\nthere" to -16776961, text.text to text.color)
        val sign = b.marks(3)[1] as Mark.Sign
        assertEquals(listOf(0.6f, 0.8f, 0.3f), listOf(sign.x, sign.y, sign.w))
        assertEquals(0xff112233.toInt(), sign.color)
        assertEquals(0.35f, sign.signature.aspect)
        assertArrayEquals(floatArrayOf(0f, 0f, 1f, 0.3f), sign.signature.strokes.single(), 0f)
    }

    @Test fun eraseTakesTheTopmostHitAndUndoRestoresItsDepth() {
        val a = Annotations()
        val low = ink("pen", 0.4f, 0.5f, 0.6f, 0.5f)
        val mid = ink("pen", 0.5f, 0.4f, 0.5f, 0.6f)
        val top = ink("pen", 0.9f, 0.9f, 0.95f, 0.95f)
        listOf(low, mid, top).forEach { a.add(1, it) }
        assertFalse(a.eraseAt(1, 0.1f, 0.1f, 0.01f, 1f))
        // The point (0.5, 0.5) lies on both low, a horizontal stroke, and mid, a vertical one;
        // only mid, added later and so above low, is removed.
        assertTrue(a.eraseAt(1, 0.5f, 0.5f, 0.01f, 1f))
        assertEquals(listOf(low, top), a.marks(1))
        // Undo puts mid back at its old depth, between low and top, not at the end of the list.
        assertTrue(a.undo())
        assertEquals(listOf(low, mid, top), a.marks(1))
        assertTrue(a.redo())
        assertEquals(listOf(low, top), a.marks(1))
        a.undo(); a.undo()                        // undoes the erase, then the add of top
        assertEquals(listOf(low, mid), a.marks(1))
        // Any new add, even on another page, empties the redo stack.
        a.add(2, top)
        assertFalse(a.canRedo)
        assertFalse(a.redo())
    }
}
