/*
 * Draws a bitmap scaled to fit with padding, shades everything outside the quad, and lets the user
 * drag its four corners. Both onDraw and onTouchEvent call fit first, so frame and scale always
 * match the current view size. Touch positions are converted back to source pixels before a new
 * Quad is stored. onChanged fires once per drag, when the finger lifts or the gesture is
 * cancelled.
 */
package com.welmelix.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.welmelix.app.core.Pt
import com.welmelix.app.core.Quad
import kotlin.math.hypot

/**
 * Shows a bitmap with a four-corner quad whose handles can be dragged; while a handle is
 * dragged, a magnifier loupe shows the area under it.
 */
class CropView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    var onChanged: (() -> Unit)? = null

    var bitmap: Bitmap? = null
        set(v) { field = v; requestLayout(); invalidate() }

    /** Adjust corners in source-image pixels. */
    var quad: Quad? = null
        set(v) { field = v; invalidate() }

    private val density = resources.displayMetrics.density
    private val frame = RectF()
    /**
     * View pixels per source pixel, set by fit.
     */
    private var scale = 1f
    /**
     * Index into quad.points of the corner being dragged, or -1 when none is.
     */
    private var active = -1
    private var touchX = 0f
    private var touchY = 0f

    private val bmpPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val shade = Paint().apply { color = 0x99000000.toInt() }
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2.5f * density; color = 0xFF3D8BFF.toInt()
    }
    private val handleFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private val handleRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 3f * density; color = 0xFF0061FE.toInt()
    }
    private val loupeRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 3f * density; color = 0xFFFFFFFF.toInt()
    }

    /**
     * Example: a 1000x800 view at density 1 with a 2000x1000 bitmap gives scale min(952/2000,
     * 752/1000) = 0.476, a 952x476 frame, left 24 and top 162.
     */
    private fun fit() {
        val b = bitmap ?: return
        val pad = 24f * density
        scale = minOf((width - pad * 2) / b.width, (height - pad * 2) / b.height)
        val fw = b.width * scale
        val fh = b.height * scale
        frame.set((width - fw) / 2f, (height - fh) / 2f, (width + fw) / 2f, (height + fh) / 2f)
    }

    /**
     * With that frame, source point (1000, 500) maps to view point (500, 400), the centre.
     */
    private fun toView(p: Pt) = frame.left + p.x.toFloat() * scale to frame.top + p.y.toFloat() * scale

    override fun onDraw(c: Canvas) {
        val b = bitmap ?: return
        fit()
        c.drawBitmap(b, null, frame, bmpPaint)
        val q = quad ?: return
        val v = q.points.map { toView(it) }

        val poly = Path().apply {
            moveTo(v[0].first, v[0].second)
            for (i in 1..3) lineTo(v[i].first, v[i].second)
            close()
        }
        // Even-odd filling of the frame rectangle plus the quad leaves the quad's inside unfilled,
        // so the shade covers only the area outside the crop.
        val outside = Path().apply {
            addRect(frame, Path.Direction.CW); fillType = Path.FillType.EVEN_ODD; addPath(poly)
        }
        c.drawPath(outside, shade)
        c.drawPath(poly, edge)

        val r = 11f * density
        v.forEachIndexed { i, (x, y) ->
            val rr = if (i == active) r * 1.3f else r
            c.drawCircle(x, y, rr, handleFill)
            c.drawCircle(x, y, rr, handleRing)
        }
        if (active >= 0) loupe(c, b, q.points[active])
    }

    /** Magnifier in the top corner away from the finger while a corner is dragged. */
    private fun loupe(c: Canvas, b: Bitmap, at: Pt) {
        val ls = 110f * density
        // The loupe sits at the top, on the horizontal side opposite the finger.
        val lx = if (touchX > width / 2f) ls / 2 + 16 * density else width - ls / 2 - 16 * density
        val ly = 16 * density + ls / 2
        c.save()
        c.clipPath(Path().apply { addCircle(lx, ly, ls / 2, Path.Direction.CW) })
        c.drawColor(0xFF000000.toInt())
        val z = scale * 2.2f
        val m = Matrix().apply {
            postScale(z, z)
            // This translation puts the point at exactly on the loupe centre, since at.x * z + lx
            // - at.x * z = lx, so the crosshair marks the corner.
            postTranslate(lx - at.x.toFloat() * z, ly - at.y.toFloat() * z)
        }
        c.drawBitmap(b, m, bmpPaint)
        c.drawLine(lx - 10 * density, ly, lx + 10 * density, ly, edge)
        c.drawLine(lx, ly - 10 * density, lx, ly + 10 * density, edge)
        // The canvas is restored before the ring is drawn, so the ring lies outside the circular
        // clip.
        c.restore()
        c.drawCircle(lx, ly, ls / 2, loupeRing)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val b = bitmap ?: return false
        val q = quad ?: return false
        fit()
        touchX = e.x; touchY = e.y
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                var best = -1
                // Handles farther than 48 dp from the touch are ignored; among closer ones, the
                // nearest wins.
                var bestD = 48f * density
                q.points.forEachIndexed { i, p ->
                    val (vx, vy) = toView(p)
                    val d = hypot((vx - e.x).toDouble(), (vy - e.y).toDouble()).toFloat()
                    if (d < bestD) { bestD = d; best = i }
                }
                active = best
                // Stops a scrolling parent from taking over the drag.
                if (best >= 0) parent?.requestDisallowInterceptTouchEvent(true)
                invalidate()
                // Returning false when no handle is near leaves the rest of the gesture to other
                // views.
                return best >= 0
            }
            MotionEvent.ACTION_MOVE -> {
                if (active < 0) return false
                // Example: e.x of 500 with frame left 24 and scale 0.476 gives source x 1000;
                // values outside the bitmap are clamped to its edges.
                val x = ((e.x - frame.left) / scale).coerceIn(0f, (b.width - 1).toFloat())
                val y = ((e.y - frame.top) / scale).coerceIn(0f, (b.height - 1).toFloat())
                val p = q.points.toMutableList()
                p[active] = Pt(x.toDouble(), y.toDouble())
                // Assigning quad triggers a redraw; onChanged waits for the finger to lift.
                quad = Quad(p[0], p[1], p[2], p[3])
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (active >= 0) { active = -1; invalidate(); onChanged?.invoke() }
            }
        }
        return true
    }

}
