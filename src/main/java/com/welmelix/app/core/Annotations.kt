/*
 * Stores annotation marks per page number, in drawing order, and records every add and erase as a
 * step so it can be undone and redone. Adding or erasing pushes a step onto the undo stack and
 * clears the redo stack. Undo and redo move that step between the two stacks and apply it in
 * reverse or again. Every mutation, including clear, bumps the change counter. The companion
 * object converts the marks to and from JSON, and hit-tests, measures and thins points in
 * page-fraction coordinates, scaling y by the page aspect.
 */
package com.welmelix.app.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-page ink, text and signature marks with undo/redo and a stroke eraser.
 */
class Annotations {

    /**
     * Lists can be left empty after erasing or undoing, so the readers below filter or skip empty
     * lists rather than rely on a missing key.
     */
    private val pages = HashMap<Int, MutableList<Mark>>()
    private val undoStack = ArrayList<Step>()
    private val redoStack = ArrayList<Step>()

    /** Bumped on every change. */
    var changes = 0
        /**
         * Add, erase, undo, redo and clear each increment this, so a stored value tells whether
         * anything changed since it was taken.
         */
        private set

    val canUndo get() = undoStack.isNotEmpty()
    val canRedo get() = redoStack.isNotEmpty()

    /**
     * The page's own mutable list is returned behind a read-only type, so later edits show through
     * it.
     */
    fun marks(page: Int): List<Mark> = pages[page] ?: emptyList()

    /** Pages that carry at least one mark. */
    fun pagesWithMarks(): Set<Int> = pages.filterValues { it.isNotEmpty() }.keys

    fun isEmpty() = pages.values.all { it.isEmpty() }
    val count get() = pages.values.sumOf { it.size }

    fun add(page: Int, mark: Mark) {
        pages.getOrPut(page) { mutableListOf() }.add(mark)
        undoStack.add(Step.Add(page, mark))
        redoStack.clear()
        changes++
    }

    /** Remove the topmost mark under point (x,y); [r] is the eraser radius. */
    fun eraseAt(page: Int, x: Float, y: Float, r: Float, aspect: Float): Boolean {
        val list = pages[page] ?: return false
        // The scan runs from the end, so the mark added last (drawn over older ones) is removed
        // first, and at most one mark goes per call.
        for (i in list.indices.reversed()) {
            if (hit(list[i], x, y, r, aspect)) {
                val removed = list.removeAt(i)
                // The index is recorded so that undo can put the mark back in the same drawing
                // position.
                undoStack.add(Step.Remove(page, removed, i))
                redoStack.clear()
                changes++
                return true
            }
        }
        return false
    }

    fun undo(): Boolean {
        val step = undoStack.removeLastOrNull() ?: return false
        // A Remove step reinserts at its old index, clamped to the current size; for example,
        // index 5 in a 3-mark list goes to index 3.
        when (step) {
            is Step.Add -> pages[step.page]?.remove(step.mark)
            is Step.Remove -> pages.getOrPut(step.page) { mutableListOf() }
                .add(step.index.coerceIn(0, pages.getOrPut(step.page) { mutableListOf() }.size),
                    step.mark)
        }
        redoStack.add(step)
        changes++
        return true
    }

    fun redo(): Boolean {
        val step = redoStack.removeLastOrNull() ?: return false
        // Redoing an Add appends the mark to the end of the page's list.
        when (step) {
            is Step.Add -> pages.getOrPut(step.page) { mutableListOf() }.add(step.mark)
            is Step.Remove -> pages[step.page]?.remove(step.mark)
        }
        undoStack.add(step)
        changes++
        return true
    }

    /**
     * History is dropped too, so a clear cannot be undone.
     */
    fun clear() { pages.clear(); undoStack.clear(); redoStack.clear(); changes++ }

    // ---- JSON: { pages: { "<page>": [ {t,c,w,p}… | {t:"text",x,y,s,z,c}… | {t:"sign",x,y,w,c,g}… ] } } ----

    fun toJson(): JSONObject {
        val pagesObj = JSONObject()
        for ((p, list) in pages) {
            // A page emptied by erasing produces no key in the output.
            if (list.isEmpty()) continue
            val arr = JSONArray()
            for (m in list) arr.put(markJson(m))
            pagesObj.put(p.toString(), arr)
        }
        return JSONObject().put("pages", pagesObj)
    }

    /**
     * An Ink mark writes its tool name as "t", which fromJson reads back as "pen" or
     * "highlighter". Its points go out as a flat x,y array.
     */
    private fun markJson(m: Mark): JSONObject = when (m) {
        is Mark.Ink -> JSONObject().put("t", m.tool).put("c", m.color).put("w", m.width)
            .also { o -> JSONArray().also { a -> m.points.forEach { a.put(it.toDouble()) }; o.put("p", a) } }
        is Mark.Text -> JSONObject().put("t", "text")
            .put("x", m.x).put("y", m.y).put("s", m.text).put("z", m.size).put("c", m.color)
        is Mark.Sign -> JSONObject().put("t", "sign")
            .put("x", m.x).put("y", m.y).put("w", m.w).put("c", m.color).put("g", m.signature.toJson())
    }

    companion object {
        fun fromJson(j: JSONObject?): Annotations {
            val a = Annotations()
            // Null input or a missing "pages" object yields an empty instance.
            val pagesObj = j?.optJSONObject("pages") ?: return a
            for (key in pagesObj.keys()) {
                val p = key.toIntOrNull() ?: continue
                val arr = pagesObj.getJSONArray(key)
                val list = mutableListOf<Mark>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val t = o.optString("t")
                    // Unknown types are dropped. A sign mark is also dropped when
                    // Signature.fromJson gives null.
                    val mark: Mark? = when (t) {
                        // Ink keeps its own tool (pen or highlighter).
                        "pen", "highlighter" -> Mark.Ink(
                            tool = t, color = o.optInt("c"), width = o.optDouble("w").toFloat(),
                            points = o.getJSONArray("p").let { pa -> FloatArray(pa.length()) { k -> pa.getDouble(k).toFloat() } }
                        )
                        "text" -> Mark.Text(
                            x = o.optDouble("x").toFloat(), y = o.optDouble("y").toFloat(),
                            text = o.optString("s"), size = o.optDouble("z").toFloat(), color = o.optInt("c")
                        )
                        "sign" -> Signature.fromJson(o.optJSONObject("g"))?.let { sig ->
                            Mark.Sign(o.optDouble("x").toFloat(), o.optDouble("y").toFloat(),
                                o.optDouble("w").toFloat(), sig, o.optInt("c"))
                        }
                        else -> null
                    }
                    if (mark != null) list.add(mark)
                }
                // Pages are filled directly rather than through add, so a loaded instance has no
                // undo history and a counter of 0.
                a.pages[p] = list
            }
            return a
        }

        /** Hit-test a point against one mark; [r] is the eraser radius as a page fraction. The y
         *  tolerance uses the page aspect so the circular eraser reads as a circle on screen. */
        fun hit(m: Mark, x: Float, y: Float, r: Float, aspect: Float): Boolean = when (m) {
            is Mark.Ink -> {
                val pts = m.points
                // Half the stroke width is added, so the eraser counts touching the stroke's edge,
                // not just its centre line.
                val reach = r + m.width / 2
                // A one-point stroke is tested as a dot.
                if (pts.size == 2) {
                    Math.hypot((pts[0] - x).toDouble(), ((pts[1] - y) * aspect).toDouble()) <= reach
                } else {
                    var hit = false
                    var i = 0
                    while (i + 3 < pts.size && !hit) {
                        // With aspect 1.5, a y gap of 0.1 counts as 0.15, the same as an x gap of
                        // 0.15. The loop stops at the first segment in reach.
                        hit = segmentDistance(x, y * aspect, pts[i], pts[i + 1] * aspect,
                            pts[i + 2], pts[i + 3] * aspect) <= reach
                        i += 2
                    }
                    hit
                }
            }
            is Mark.Text -> {
                val lines = m.text.split('\n')
                // The width is a guess from the longest line: "Hello" at size 0.02 gives 5 × 0.02
                // × 0.55 = 0.055.
                val w = (lines.maxOfOrNull { it.length } ?: 0) * m.size * 0.55f
                // Two lines at size 0.02 and aspect 1.5 give 2 × 0.02 × 1.25 / 1.5 ≈ 0.033.
                val h = lines.size * m.size * 1.25f / aspect
                x >= m.x - r && x <= m.x + w + r && y >= m.y - r && y <= m.y + h + r
            }
            is Mark.Sign -> {
                // The height follows from the width times the signature's own aspect, divided by
                // the page aspect.
                val w = m.w; val h = m.w * m.signature.aspect / aspect
                x >= m.x - r && x <= m.x + w + r && y >= m.y - r && y <= m.y + h + r
            }
        }

        /** Distance from point to segment, all in the (x, y*aspect) compensated space. */
        fun segmentDistance(px: Float, py: Float, ax: Float, ay: Float, bx: Float, by: Float): Double {
            val dx = (bx - ax).toDouble(); val dy = (by - ay).toDouble()
            val len = dx * dx + dy * dy
            // A zero-length segment is measured as a single point.
            if (len < 1e-12) return Math.hypot((px - ax).toDouble(), (py - ay).toDouble())
            // t is the projection onto the segment, clamped so the nearest point stays between a
            // and b. For example, a point beyond b gives t = 1.
            val t = (((px - ax) * dx + (py - ay) * dy) / len).coerceIn(0.0, 1.0)
            return Math.hypot(px - (ax + t * dx), py - (ay + t * dy))
        }

        /** Light point thinning — drop samples within [minStep] of the last kept one, in page-fraction
         *  units. Keeps the endpoint. */
        fun thin(points: FloatArray, minStep: Float): FloatArray {
            // Two points or fewer (four floats) are returned unchanged.
            if (points.size <= 4) return points
            val out = ArrayList<Float>()
            out.add(points[0]); out.add(points[1])
            var i = 2
            while (i + 1 < points.size) {
                // Each sample is compared with the last kept point, not the previous sample, so
                // many tiny steps still keep a point once they add up to minStep.
                val lx = out[out.size - 2]; val ly = out[out.size - 1]
                val last = i + 2 >= points.size
                if (last || Math.hypot((points[i] - lx).toDouble(), (points[i + 1] - ly).toDouble()) >= minStep) {
                    out.add(points[i]); out.add(points[i + 1])
                }
                i += 2
            }
            return out.toFloatArray()
        }
    }

    private sealed class Step(val page: Int, val mark: Mark) {
        class Add(page: Int, mark: Mark) : Step(page, mark)
        /**
         * The index is the mark's position just before it was removed.
         */
        class Remove(page: Int, mark: Mark, val index: Int) : Step(page, mark)
    }
}
