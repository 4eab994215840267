/*
 * Checks ScanMath's document-scan geometry: a homography between four-point quads, ordering
 * shuffled corners, the output size of a straightened page, a warp that samples a source image
 * through a quad, and detecting a page's corners in an ARGB pixel array.
 */
package com.welmelix.app.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class ScanMathTest {
    private val quad = Quad(Pt(10.0, 20.0), Pt(110.0, 5.0), Pt(130.0, 160.0), Pt(0.0, 140.0))

    private fun assertNear(e: Pt, a: Pt, tol: Double) {
        assertEquals(e.x, a.x, tol); assertEquals(e.y, a.y, tol)
    }

    @Test fun homographyMapsEveryCornerExactly() {
        val dst = listOf(Pt(0.0, 0.0), Pt(99.0, 0.0), Pt(99.0, 149.0), Pt(0.0, 149.0))
        // As the apply check shows, homography(dst, src) maps points of the first list onto the
        // second, here output corners onto source corners.
        val hm = ScanMath.homography(dst, quad.points)!!
        for (i in 0 until 4) assertNear(quad.points[i], ScanMath.apply(hm, dst[i].x, dst[i].y), 1e-9)
        // Collinear corners leave the system singular.
        val line = listOf(Pt(0.0, 0.0), Pt(1.0, 1.0), Pt(2.0, 2.0), Pt(3.0, 3.0))
        assertNull(ScanMath.homography(line, dst))
    }

    @Test fun orderPutsShuffledCornersAsTlTrBrBl() {
        assertEquals(quad, ScanMath.order(listOf(quad.br, quad.tl, quad.bl, quad.tr)))
    }

    @Test fun outputSizeTakesTheLongerSidesAndCapsTheLongest() {
        val rect = Quad(Pt(0.0, 0.0), Pt(3000.0, 0.0), Pt(3000.0, 2000.0), Pt(0.0, 2000.0))
        // 3000 x 2000 is capped at 2200 on the longer side, so the other becomes 2000 * 2200 /
        // 3000 = 1466.7, rounded to 1467.
        assertEquals(Pair(2200, 1467), ScanMath.outputSize(rect, 2200))
        val trap = Quad(Pt(0.0, 0.0), Pt(100.0, 0.0), Pt(120.0, 50.0), Pt(-20.0, 50.0))
        // The longer horizontal side is the bottom, 140; both slanted sides are sqrt(20² + 50²) ≈
        // 53.9, rounded to 54, below any cap.
        assertEquals(Pair(140, 54), ScanMath.outputSize(trap))
    }

    @Test fun warpOverTheWholeImageKeepsEveryPixelInPlace() {
        val img = IntArray(16) { 0xFF000000.toInt() or (it * 0x0F0A05) }
        val q = Quad(Pt(0.0, 0.0), Pt(3.0, 0.0), Pt(3.0, 3.0), Pt(0.0, 3.0))
        // A quad on the corner pixels 0 and 3 of a 4 x 4 image, warped to 4 x 4, maps each output
        // pixel back onto itself.
        assertArrayEquals(img, ScanMath.warp(img, 4, 4, q, 4, 4))
    }

    @Test fun detectFindsABrightPageOnADarkBackground() {
        val w = 640; val h = 480
        val img = IntArray(w * h) { i ->
            val x = i % w; val y = i / w
            if (x in 120..519 && y in 80..399) 0xFFE6E6E6.toInt() else 0xFF282828.toInt()
        }
        val d = ScanMath.detect(img, w, h)
        assertNotNull(d)
        val expected = listOf(Pt(120.0, 80.0), Pt(519.0, 80.0), Pt(519.0, 399.0), Pt(120.0, 399.0))
        // The 3-pixel tolerance allows for edges found slightly off the true border.
        for (i in 0 until 4) assertNear(expected[i], d!!.quad.points[i], 3.0)
        // A flat frame has no page.
        assertNull(ScanMath.detect(IntArray(w * h) { 0xFF808080.toInt() }, w, h))
    }
}
