/*
 * Shows a drawable through an image matrix that combines a fit scale with a user zoom kept between
 * 1 and 5. fit resets the matrix to centre the image at the largest scale that fits, and runs when
 * the drawable or view size changes. scaleBy and scroll panning post changes onto that matrix and
 * then call clamp, which centres the image on any axis where it is smaller than the view and keeps
 * it against the edges otherwise. Every touch event goes to both the scale detector and the tap
 * detector.
 */
package com.welmelix.app.ui

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.min

/**
 * Image viewer: pinch to zoom, drag to pan when zoomed, double-tap to toggle
 * zoom, single-tap calls [onTap]. Backed by a [Matrix].
 */
class ZoomImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {

    private val m = Matrix()
    /**
     * base is the fit scale at zoom 1; zoom is the factor on top of it, tracked apart because the
     * matrix only holds their product.
     */
    private var base = 1f
    private var zoom = 1f
    var onTap: (() -> Unit)? = null

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            scaleBy(d.scaleFactor, d.focusX, d.focusY); return true
        }
    })
    private val taps = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // At zoom 1 a double tap zooms 2.5 times about the tap point; above 1.05 it returns to
            // the fitted view.
            if (zoom > 1.05f) fit() else scaleBy(2.5f, e.x, e.y); return true
        }
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean { onTap?.invoke(); return true }
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // dx and dy are the scroll distances since the last event, so negating them moves the
            // image with the finger; unzoomed scrolls return false.
            if (zoom > 1.01f) { m.postTranslate(-dx, -dy); clamp(); imageMatrix = m; return true }
            return false
        }
    })

    init { scaleType = ImageView.ScaleType.MATRIX }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable); fit()
    }
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { super.onSizeChanged(w, h, oldw, oldh); fit() }

    fun fit() {
        val d = drawable ?: return
        val dw = d.intrinsicWidth.toFloat(); val dh = d.intrinsicHeight.toFloat()
        // Before layout or without an intrinsic size this does nothing; onSizeChanged calls it
        // again once the view is measured.
        if (dw <= 0 || dh <= 0 || width == 0 || height == 0) return
        base = min(width / dw, height / dh); zoom = 1f
        m.reset()
        m.postScale(base, base)
        m.postTranslate((width - dw * base) / 2f, (height - dh * base) / 2f)
        imageMatrix = m
    }

    private fun scaleBy(factor: Float, fx: Float, fy: Float) {
        val newZoom = (zoom * factor).coerceIn(1f, 5f)
        // Only the ratio is posted because the matrix already holds the old zoom; at zoom 4 a
        // factor of 2 caps at 5, so f is 1.25.
        val f = newZoom / zoom; zoom = newZoom
        m.postScale(f, f, fx, fy); clamp(); imageMatrix = m
    }

    private fun clamp() {
        val d = drawable ?: return
        val r = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        m.mapRect(r)
        val dx: Float; val dy: Float
        // With view width 1000, an image 600 wide at left 100 gets dx = 200 - 100 = 100, centring
        // it.
        if (r.width() <= width) dx = (width - r.width()) / 2f - r.left
        else dx = if (r.left > 0) -r.left else if (r.right < width) width - r.right else 0f
        if (r.height() <= height) dy = (height - r.height()) / 2f - r.top
        else dy = if (r.top > 0) -r.top else if (r.bottom < height) height - r.bottom else 0f
        m.postTranslate(dx, dy)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event); taps.onTouchEvent(event)
        // Let the parent intercept single-pointer drags while not zoomed.
        parent?.requestDisallowInterceptTouchEvent(zoom > 1.01f || event.pointerCount > 1)
        return true
    }
}
