package com.welmelix.app.core

import kotlin.math.abs

/** The document's crop quadrilateral: corners tl, tr, br, bl. */
data class Quad(val tl: Pt, val tr: Pt, val br: Pt, val bl: Pt) {
    val points get() = listOf(tl, tr, br, bl)
    fun area() = ScanMath.polygonArea(points)
    fun scaled(f: Double) = Quad(Pt(tl.x * f, tl.y * f), Pt(tr.x * f, tr.y * f),
                                 Pt(br.x * f, br.y * f), Pt(bl.x * f, bl.y * f))
    fun isConvex(): Boolean {
        val ps = points
        var sign = 0
        for (i in 0 until 4) {
            val a = ps[i]; val b = ps[(i + 1) % 4]; val c = ps[(i + 2) % 4]
            val cross = (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x)
            // A near-zero cross product means three consecutive corners are collinear or coincide;
            // such a quad counts as not convex.
            if (abs(cross) < 1e-9) return false
            val s = if (cross > 0) 1 else -1
            // Every turn must share the first turn's sign, so both corner winding orders pass.
            if (sign == 0) sign = s else if (s != sign) return false
        }
        return true
    }

    companion object {
        /** A crop set in from the image's edges by the fraction `inset` of its size. */
        fun full(w: Int, h: Int, inset: Double = 0.0) = Quad(
            Pt(w * inset, h * inset), Pt(w - w * inset, h * inset),
            Pt(w - w * inset, h - h * inset), Pt(w * inset, h - h * inset))
    }
}
