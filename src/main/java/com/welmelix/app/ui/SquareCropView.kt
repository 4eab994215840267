package com.welmelix.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.min

/**
 * Square crop view. Shows the image fit into the view with a circular marquee.
 * The user drags and pinches to move and resize the square crop box; [result]
 * renders exactly that box to a square bitmap.
 */
class SquareCropView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    var bitmap: Bitmap? = null
        set(v) { field = v; box = null; invalidate() }

    // crop box in bitmap pixels
    private var box: RectF? = null
    private var scale = 1f
    private val frame = RectF()           // on-screen rect the image is fit into
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val shade = Paint().apply { color = 0xAA000000.toInt() }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2.5f * resources.displayMetrics.density; color = 0xFFFFFFFF.toInt()
    }
    private var lastX = 0f; private var lastY = 0f

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            val b = bitmap ?: return false
            val bx = box ?: return false
            val maxSide = min(b.width, b.height).toFloat()
            // Dividing by scaleFactor makes pinching out shrink the box, so the crop zooms in. For
            // example, side 800 with factor 1.25 gives 640. The side stays between 15% and 100% of
            // the shorter bitmap side, so the box always fits inside the bitmap.
            val newSide = (bx.width() / d.scaleFactor).coerceIn(maxSide * 0.15f, maxSide)
            val cx = bx.centerX(); val cy = bx.centerY()
            bx.set(cx - newSide / 2, cy - newSide / 2, cx + newSide / 2, cy + newSide / 2)
            keepInside(b, bx); invalidate(); return true
        }
    })

    private fun fit(b: Bitmap) {
        // Maps bitmap pixels to view pixels. For example, a 4000x3000 bitmap in a 1000x1000 view
        // gives 0.25 and a 1000x750 frame starting at top 125.
        scale = min(width / b.width.toFloat(), height / b.height.toFloat())
        val dw = b.width * scale; val dh = b.height * scale
        frame.set((width - dw) / 2, (height - dh) / 2, (width + dw) / 2, (height + dh) / 2)
        if (box == null) {                     // start with a centered square holding most of the shorter side
            val side = min(b.width, b.height) * 0.9f
            box = RectF((b.width - side) / 2, (b.height - side) / 2, (b.width + side) / 2, (b.height + side) / 2)
        }
    }

    override fun onDraw(c: Canvas) {
        val b = bitmap ?: return
        // This runs on every draw so scale and frame follow size changes, while an existing box is
        // kept.
        fit(b)
        c.drawBitmap(b, null, frame, paint)
        val bx = box ?: return
        val cut = RectF(frame.left + bx.left * scale, frame.top + bx.top * scale,
            frame.left + bx.right * scale, frame.top + bx.bottom * scale)
        val path = Path().apply {
            addRect(frame, Path.Direction.CW)
            addOval(cut, Path.Direction.CCW)
            // With EVEN_ODD the oval becomes a hole, so the shade darkens only the image outside
            // the marquee.
            fillType = Path.FillType.EVEN_ODD
        }
        c.drawPath(path, shade)
        c.drawOval(cut, ring)     // the circular marquee
    }

    /**
     * This only shifts the box and never resizes it. That is enough because the side never exceeds
     * the shorter bitmap side.
     */
    private fun keepInside(b: Bitmap, r: RectF) {
        if (r.left < 0f) r.offset(-r.left, 0f)
        if (r.top < 0f) r.offset(0f, -r.top)
        if (r.right > b.width) r.offset(b.width - r.right, 0f)
        if (r.bottom > b.height) r.offset(0f, b.height - r.bottom)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        parent?.requestDisallowInterceptTouchEvent(true)
        scaler.onTouchEvent(e)
        val b = bitmap ?: return true
        val bx = box ?: return true
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = e.x; lastY = e.y }
            // Dragging is ignored during a pinch, but the last position is still updated so
            // lifting one finger doesn't make the box jump.
            MotionEvent.ACTION_MOVE -> if (e.pointerCount == 1 && !scaler.isInProgress) {
                // Dividing by scale turns screen movement into bitmap pixels.
                val dx = (e.x - lastX) / scale; val dy = (e.y - lastY) / scale
                bx.offset(dx, dy)             // move the crop box by the drag distance in bitmap pixels
                keepInside(b, bx)
                lastX = e.x; lastY = e.y; invalidate()
            } else { lastX = e.x; lastY = e.y }
            // When the first finger lifts, e.x moves to the one left, so the drag goes on from it.
            MotionEvent.ACTION_POINTER_UP -> if (e.actionIndex == 0) { lastX = e.getX(1); lastY = e.getY(1) }
        }
        return true
    }

    /** Render the crop box to a square bitmap of [size]px. */
    fun result(size: Int): Bitmap? {
        val b = bitmap ?: return null
        // Lets result() work before the first draw by creating the default centred box.
        if (box == null) fit(b)
        val bx = box ?: return null
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val cv = Canvas(out)
        cv.drawColor(0xFFFFFFFF.toInt())
        val src = Rect(bx.left.toInt(), bx.top.toInt(), bx.right.toInt(), bx.bottom.toInt())
        cv.drawBitmap(b, src, Rect(0, 0, size, size), paint)
        return out
    }
}
