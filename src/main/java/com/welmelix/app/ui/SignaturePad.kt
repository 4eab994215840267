/*
 * Records touch strokes as flat x,y coordinate arrays and draws them on a white background with a
 * light baseline at three quarters of the height. onTouchEvent starts a stroke in cur on down,
 * appends points on move, and moves it into strokes on up or cancel. onDraw draws each finished
 * stroke, then the one still in progress, through path.
 */
package com.welmelix.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Finger/stylus signature canvas. Captures each stroke as a list of points and
 * draws it over a white background with a baseline.
 */
class SignaturePad @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * Each array alternates x and y in view pixels, so a stroke of n points holds 2n floats.
     */
    val strokes = ArrayList<FloatArray>()
    private var cur: ArrayList<Float>? = null
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3.2f * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = 0xFF0B1B3A.toInt()
    }
    private val line = Paint().apply { color = 0xFFB9C4D6.toInt(); strokeWidth = resources.displayMetrics.density }

    fun clear() { strokes.clear(); cur = null; invalidate() }

    override fun onDraw(c: Canvas) {
        c.drawColor(0xFFFFFFFF.toInt())
        val y = height * 0.75f
        c.drawLine(width * 0.08f, y, width * 0.92f, y, line)
        for (s in strokes) path(c, s)
        cur?.let { path(c, it.toFloatArray()) }
    }

    private fun path(c: Canvas, s: FloatArray) {
        // A touch with no move leaves exactly two floats, which are drawn as a dot so a tap still
        // shows.
        if (s.size == 2) { c.drawPoint(s[0], s[1], p); return }
        val path = Path().apply { moveTo(s[0], s[1]) }
        var i = 2
        while (i + 1 < s.size) { path.lineTo(s[i], s[i + 1]); i += 2 }
        c.drawPath(path, p)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        parent?.requestDisallowInterceptTouchEvent(true)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> cur = arrayListOf(e.x, e.y)
            MotionEvent.ACTION_MOVE -> cur?.let {
                // Batched historical samples are added before the current point, so fast strokes
                // keep their intermediate positions in order.
                for (h in 0 until e.historySize) { it.add(e.getHistoricalX(h)); it.add(e.getHistoricalY(h)) }
                it.add(e.x); it.add(e.y)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                cur?.let { strokes.add(it.toFloatArray()) }
                cur = null
            }
        }
        invalidate()
        return true
    }
}
