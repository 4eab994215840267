/*
 * Lays out a page rectangle from the view size, page size, zoom and pan, paints the page bitmap
 * and its marks inside it, and turns touches into zoom, pan, page turns, placement taps and ink or
 * erase edits. layoutPage recomputes pageRect and clamps the pan before every draw, touch and size
 * query, so fx and fy always match what is on screen. Marks and strokes are kept as fractions of
 * the page, so they stay put through zoom and re-renders. Each touch goes to the scale detector,
 * then the gesture detector, then the drawing code. multi marks a multi-finger gesture until the
 * last finger lifts, and drawing is blocked while it is set.
 */
package com.welmelix.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

import com.welmelix.app.core.Annotations
import com.welmelix.app.core.Mark

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * One PDF page: draws the rendered bitmap and the marks, and takes input:
 * pinch-zoom, pan, swipe to turn the page, drawing and erasing, and asks for a
 * sharper render after zooming.
 */
class PdfPageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var page = 0
    /**
     * Only the ratio of pageW to pageH matters for layout and erasing; setPage replaces both.
     */
    var pageW = 595f; private set
    var pageH = 842f; private set

    var bitmap: Bitmap? = null; set(v) { field = v; invalidate() }
    var annotations: Annotations? = null

    var tool: String = ""            // "", pen, highlighter, eraser, text, sign
    var penColor = 0xFF0047C2.toInt()
    var highlightColor = 0xFFF5C518.toInt()
    /**
     * Width handed to pen strokes; highlighter strokes always use the fixed width from widthFor.
     */
    var penWidth = 0.0035f

    /** fired when the text or sign tool taps the page, with the tool and the fraction position */
    var onPlace: ((String, Float, Float) -> Unit)? = null
    /** fired only when a new mark is drawn or removed, never for pan and zoom */
    var onChanged: (() -> Unit)? = null
    /** single tap with no tool */
    var onTap: (() -> Unit)? = null

    /** asks the host for a bitmap rendered at the page's current display width */
    var onNeedSharper: ((displayPx: Int) -> Unit)? = null

    /** direction a swipe asks for: +1 forward, -1 back */
    var onSwipe: ((direction: Int) -> Unit)? = null

    /**
     * Zoom multiplies the fit-to-view size and stays within 1..6. Pan is the page centre's pixel
     * offset from the view centre, clamped in layoutPage.
     */
    private var zoom = 1f
    private var panX = 0f
    private var panY = 0f
    /**
     * Set by the first event with more than one pointer, and cleared on ACTION_UP or
     * ACTION_CANCEL.
     */
    private var multi = false
    private val pageRect = RectF()
    private val paper = Paint().apply { color = Color.WHITE }
    private val shadow = Paint().apply { color = 0x22000000 }
    private val bmpPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * The stroke in progress as flat x,y fraction pairs; null when no stroke is being drawn.
     */
    private var drawing: ArrayList<Float>? = null

    /**
     * Resets zoom, pan and any unfinished stroke so the new page opens fitted. The bitmap and
     * annotations are left for the caller to set.
     */
    fun setPage(index: Int, w: Float, h: Float) {
        page = index; pageW = w; pageH = h
        zoom = 1f; panX = 0f; panY = 0f; drawing = null; invalidate()
    }

    /**
     * The small margin above 1 counts near-unzoomed pages as unzoomed, so swipes and the
     * double-tap toggle still behave as at 1x.
     */
    val zoomed get() = zoom > 1.02f

    /** map a screen point to page fraction */
    private fun fx(x: Float) = ((x - pageRect.left) / pageRect.width())
    private fun fy(y: Float) = ((y - pageRect.top) / pageRect.height())

    /**
     * Example: 1080x1920 view at density 3 gives pad 36 and fit min(1008/595, 1848/842) ≈ 1.694,
     * so the page is 1008 px wide. slackX is then 0 and horizontal pan is locked. At zoom 2 it is
     * 2016 px wide and the pan may range ±504.
     */
    private fun layoutPage() {
        val pad = 12f * resources.displayMetrics.density   // padding around the page
        val aw = max(1f, width.toFloat() - 2 * pad)
        val ah = max(1f, height.toFloat() - 2 * pad)
        val fit = min(aw / pageW, ah / pageH)
        val w = pageW * fit * zoom
        val h = pageH * fit * zoom
        val slackX = max(0f, (w - width) / 2f + pad)
        val slackY = max(0f, (h - height) / 2f + pad)
        panX = panX.coerceIn(-slackX, slackX)
        panY = panY.coerceIn(-slackY, slackY)
        val left = (width - w) / 2f + panX
        val top = (height - h) / 2f + panY
        pageRect.set(left, top, left + w, top + h)
    }

    /**
     * Lays out first, so the width reflects the current size and zoom even before the first draw.
     */
    fun shownWidth(): Int { layoutPage(); return pageRect.width().toInt() }

    override fun onDraw(c: Canvas) {
        layoutPage()
        c.drawRect(pageRect.left + 2, pageRect.top + 3, pageRect.right + 2, pageRect.bottom + 3, shadow)
        c.drawRect(pageRect, paper)
        // The bitmap is stretched to pageRect whatever its resolution, so it looks soft after
        // zooming until a sharper one arrives.
        bitmap?.takeIf { !it.isRecycled }?.let { c.drawBitmap(it, null, pageRect, bmpPaint) }
        // The clip keeps marks and the stroke preview from painting outside the page.
        c.save(); c.clipRect(pageRect)
        annotations?.let {
            MarkPainter.draw(c, it.marks(page), pageRect.left, pageRect.top, pageRect.width(), pageRect.height())
        }
        // in-flight stroke preview
        drawing?.takeIf { it.size >= 2 && (tool == "pen" || tool == "highlighter") }?.let { d ->
            MarkPainter.ink(
                c, Mark.Ink(tool, if (tool == "pen") penColor else highlightColor, widthFor(tool), d.toFloatArray()),
                pageRect.left, pageRect.top, pageRect.width(), pageRect.height()
            )
        }
        c.restore()
    }

    fun widthFor(t: String) = if (t == "highlighter") 0.022f else penWidth

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            val old = zoom
            // k is the ratio actually applied, so at a clamp bound k is 1 and the pan does not
            // move.
            zoom = (zoom * d.scaleFactor).coerceIn(1f, 6f)
            val k = zoom / old
            // Scales the pan about the pinch focus so the point under the fingers stays put.
            // Example: width 1000, focus 700, pan 0, k 2 gives (0-200)*2+200 = -200.
            panX = (panX - (d.focusX - width / 2f)) * k + (d.focusX - width / 2f)
            panY = (panY - (d.focusY - height / 2f)) * k + (d.focusY - height / 2f)
            invalidate(); return true
        }
        // when a pinch ends, ask the host for a render matching the new size
        override fun onScaleEnd(d: ScaleGestureDetector) { sharper() }
    })

    /**
     * Lays out again because zoom and pan have just changed.
     */
    private fun sharper() { // read the live pageRect
        layoutPage()
        onNeedSharper?.invoke(pageRect.width().toInt())
    }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            layoutPage()
            // Taps outside the page are ignored; drawing tools get no tap callback at all.
            if (tool == "text" || tool == "sign") {
                if (pageRect.contains(e.x, e.y)) onPlace?.invoke(tool, fx(e.x), fy(e.y))
            } else if (tool.isEmpty()) onTap?.invoke()
            return true
        }
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Drawing tools leave the double tap unhandled.
            if (tool.isNotEmpty() && tool != "text" && tool != "sign") return false
            if (zoomed) { zoom = 1f; panX = 0f; panY = 0f }
            else { zoom = 2.5f; panX = (width / 2f - e.x) * 1.5f; panY = (height / 2f - e.y) * 1.5f }
            invalidate(); sharper(); return true   // re-render sharp right away
        }
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // A one-finger drag with a drawing tool belongs to the stroke code; two fingers still
            // pan.
            if (drawTool() && !multi) return false
            panX -= dx; panY -= dy; invalidate(); return true
        }
        // a clean horizontal FLING (not a drag) is a page turn
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            if (zoomed || (drawTool() && !multi) || e1 == null) return false
            val dx = e2.x - e1.x
            // Travel must exceed a fifth of the width (200 px on a 1000 px view), and horizontal
            // speed must beat vertical by 1.3x. A leftward swipe asks for the next page.
            if (abs(dx) > width / 5f && abs(vx) > abs(vy) * 1.3f) {
                onSwipe?.invoke(if (dx < 0) 1 else -1); return true
            }
            return false
        }
        override fun onDown(e: MotionEvent) = true
    })

    private fun drawTool() = tool == "pen" || tool == "highlighter" || tool == "eraser"

    override fun onTouchEvent(e: MotionEvent): Boolean {
        layoutPage()
        // A second finger discards the unfinished stroke without saving it.
        if (e.pointerCount > 1 && !multi) { multi = true; drawing = null; invalidate() }
        scaler.onTouchEvent(e)
        gestures.onTouchEvent(e)

        if (drawTool() && !multi) {
            // Clamped so strokes that leave the page end on its edge.
            val nx = fx(e.x).coerceIn(0f, 1f)
            val ny = fy(e.y).coerceIn(0f, 1f)
            val ann = annotations
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Every erase that hits reports a change, on down as well as on every move.
                    if (tool == "eraser") { if (ann?.eraseAt(page, nx, ny, 0.015f, pageH / pageW) == true) changed() }
                    else drawing = arrayListOf(nx, ny)
                }
                MotionEvent.ACTION_MOVE -> {
                    if (tool == "eraser") {
                        if (ann?.eraseAt(page, nx, ny, 0.015f, pageH / pageW) == true) changed()
                    } else {
                        drawing?.let { d ->
                            for (i in 0 until e.historySize) {
                                d.add(fx(e.getHistoricalX(i)).coerceIn(0f, 1f))
                                d.add(fy(e.getHistoricalY(i)).coerceIn(0f, 1f))
                            }
                            d.add(nx); d.add(ny); invalidate()
                        }
                    }
                }
                MotionEvent.ACTION_UP -> {
                    val d = drawing; drawing = null
                    // If annotations is null, the stroke is dropped silently.
                    if (d != null && ann != null && d.size >= 2) {
                        // The stored stroke is the thinned array, while the live preview drew
                        // every raw point.
                        val pts = Annotations.thin(d.toFloatArray(), 0.0015f)
                        ann.add(page, Mark.Ink(tool, if (tool == "pen") penColor else highlightColor, widthFor(tool), pts))
                        changed()
                    }
                    invalidate()
                }
                MotionEvent.ACTION_CANCEL -> { drawing = null; invalidate() }
            }
        }
        // Runs after the drawing code, so the lifting event itself is still treated as
        // multi-touch.
        if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) multi = false
        return true
    }

    private fun changed() {
        invalidate()
        onChanged?.invoke()
    }
}
