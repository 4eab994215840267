/*
 * Draws annotation marks (ink, text, signatures) onto a canvas, with positions and sizes stored as
 * fractions of a content rectangle given by left, top, w and h. Text and signature sizes scale
 * with the width only. All methods share the two Paint objects below, so each call sets the
 * colour, width and cap it needs before drawing.
 */
package com.welmelix.app.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import com.welmelix.app.core.Mark
import com.welmelix.app.core.Signature
import kotlin.math.max

/** Renders annotation marks and signatures onto a canvas. */
object MarkPainter {
    /**
     * Shared stroke paint: ink and sign overwrite its colour, width and cap on each call, because
     * the previous call leaves its own values behind.
     */
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Marks are positioned inside a possibly letterboxed content rect. */
    fun draw(c: Canvas, marks: List<Mark>, left: Float, top: Float, w: Float, h: Float) {
        for (m in marks) {
            when (m) {
                is Mark.Ink -> ink(c, m, left, top, w, h)
                is Mark.Text -> {
                    text.color = m.color
                    // Text size is relative to the content width.
                    text.textSize = m.size * w
                    // The first baseline sits one text size below the mark's top: with size 0.05
                    // and w 400, text is 20px, and each next line is 25px lower.
                    var y = top + m.y * h + m.size * w
                    for (ln in m.text.split('\n')) {
                        c.drawText(ln, left + m.x * w, y, text)
                        y += m.size * w * 1.25f
                    }
                }
                is Mark.Sign -> sign(c, m.signature, left + m.x * w, top + m.y * h, m.w * w, m.color)
            }
        }
    }

    /**
     * Points are flat x,y pairs given as fractions of w and h. A lone point is drawn as a filled
     * dot whose diameter is the stroke width, and the style is then set back to STROKE.
     */
    fun ink(c: Canvas, m: Mark.Ink, left: Float, top: Float, w: Float, h: Float) {
        val p = m.points
        stroke.color = if (m.highlighter) highlightColor(m.color) else m.color
        stroke.strokeWidth = max(1f, m.width * w)
        stroke.strokeCap = if (m.highlighter) Paint.Cap.SQUARE else Paint.Cap.ROUND
        if (p.size == 2) {
            stroke.style = Paint.Style.FILL
            c.drawCircle(left + p[0] * w, top + p[1] * h, stroke.strokeWidth / 2, stroke)
            stroke.style = Paint.Style.STROKE
            return
        }
        // Quadratic smoothing through the midpoints between successive points.
        val path = Path()
        path.moveTo(left + p[0] * w, top + p[1] * h)
        var i = 2
        while (i + 1 < p.size) {
            val x = left + p[i] * w; val y = top + p[i + 1] * h
            // Each inner point is a control point, and the curve ends at the midpoint to the next
            // point. The final point gets a straight line.
            if (i + 3 < p.size) {
                val nx = left + p[i + 2] * w; val ny = top + p[i + 3] * h
                path.quadTo(x, y, (nx + x) / 2, (ny + y) / 2)
            } else path.lineTo(x, y)
            i += 2
        }
        c.drawPath(path, stroke)
    }

    /** Signature strokes are in width-relative units. */
    fun sign(c: Canvas, s: Signature, x: Float, y: Float, wPx: Float, color: Int) {
        stroke.color = color
        // Line width is 1.2% of the signature width, at least 1px: a 200px signature gives 2.4px.
        stroke.strokeWidth = max(1f, wPx * 0.012f)
        stroke.strokeCap = Paint.Cap.ROUND
        for (st in s.strokes) {
            // Fewer than four values means fewer than two points, so the stroke is skipped. Both x
            // and y scale by wPx, which keeps the signature's shape.
            if (st.size < 4) continue
            val path = Path()
            path.moveTo(x + st[0] * wPx, y + st[1] * wPx)
            var i = 2
            while (i + 1 < st.size) { path.lineTo(x + st[i] * wPx, y + st[i + 1] * wPx); i += 2 }
            c.drawPath(path, stroke)
        }
    }

    /** The colour at a fixed translucent alpha, for highlighter strokes. */
    fun highlightColor(c: Int): Int {
        // Alpha 96 out of 255 keeps the highlight translucent over content.
        return Color.argb(96, Color.red(c), Color.green(c), Color.blue(c))
    }
}
