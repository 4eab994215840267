/*
 * Draws a QR code for text. Setting text encodes it once, and onDraw scales the module grid into
 * the largest centred square. Empty text or a failed encode leaves a blank white view.
 */
package com.welmelix.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.welmelix.app.core.Qr

/** Renders a QR matrix: black on white, sharp (no AA), full surface. */
class QrView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint().apply { color = Color.BLACK; isAntiAlias = false }
    private var qr: Qr? = null

    var text: String = ""
        set(value) {
            field = value
            // Any exception from encoding is swallowed and shows as a blank view.
            qr = try { if (value.isEmpty()) null else Qr.encode(value) } catch (e: Exception) { null }
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.WHITE)
        val q = qr ?: return
        val margin = 4 // quiet zone, in modules
        val total = q.size + margin * 2
        val side = minOf(width, height)
        // Example: 21 modules plus a 4-module margin on each side gives 29 cells, so a 580 px
        // square gets 20 px cells.
        val cell = side.toFloat() / total
        val ox = (width - side) / 2f + margin * cell
        val oy = (height - side) / 2f + margin * cell
        for (y in 0 until q.size) for (x in 0 until q.size) {
            if (q.modules[y][x]) {
                // The extra half pixel overlaps neighbouring cells, so fractional edges leave no
                // hairline gaps.
                canvas.drawRect(ox + x * cell, oy + y * cell, ox + (x + 1) * cell + 0.5f, oy + (y + 1) * cell + 0.5f, paint)
            }
        }
    }
}
