/*
 * Finds a document's four corners in a camera frame, flattens that region and restyles the page.
 * In detect, pixels go through greyscale, a double box blur and Sobel, then an Otsu edge threshold
 * and a one-pixel dilation, and feed components. Each large region, plus the largest bright
 * region, goes through considerComponent: row extremes, convex hull, simplification, the largest
 * four-corner subset, then a score for how much of its outline lies on edges. outputSize and warp
 * map a quad onto an upright rectangle, and the filters and page helpers then style and place it.
 * Images are flat row-major arrays indexed y * w + x, and the object keeps no state between calls.
 */
package com.welmelix.app.core

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Document-scanner image and geometry math. */
object ScanMath {

    // ── Basic image ops ────────────────────────────────────────────

    fun gray(argb: IntArray): IntArray = IntArray(argb.size) { i ->
        val c = argb[i]
        ((0xFF and (c shr 16)) * 77 + (0xFF and (c shr 8)) * 150 + (0xFF and c) * 29) shr 8
    }

    /** Separable box blur with running sums (radius r). */
    fun blur(src: IntArray, w: Int, h: Int, r: Int): IntArray {
        // A radius of zero or less returns a copy rather than src itself, so callers may always
        // modify the result.
        if (r <= 0) return src.copyOf()
        val tmp = IntArray(src.size)
        val out = IntArray(src.size)
        // Window width; a running sum of d samples divided by d gives the integer mean. For r = 2,
        // d = 5.
        val d = 2 * r + 1
        for (y in 0 until h) {
            var sum = 0
            // Seeds the sum for x = 0 with indices clamped to the row, so edge pixels repeat. For
            // r = 2 the window reads columns 0, 0, 0, 1, 2.
            for (x in -r..r) sum += src[y * w + x.coerceIn(0, w - 1)]
            for (x in 0 until w) {
                tmp[y * w + x] = sum / d
                // Slides the window one step: adds the entering sample and removes the leaving
                // one, both clamped, so each pixel costs two operations whatever r is.
                sum += src[y * w + (x + r + 1).coerceAtMost(w - 1)] -
                    src[y * w + (x - r).coerceAtLeast(0)]
            }
        }
        // Second pass runs the same running sum down each column of the horizontally blurred tmp,
        // giving a square box blur.
        for (x in 0 until w) {
            var sum = 0
            for (y in -r..r) sum += tmp[y.coerceIn(0, h - 1) * w + x]
            for (y in 0 until h) {
                out[y * w + x] = sum / d
                sum += tmp[(y + r + 1).coerceAtMost(h - 1) * w + x] -
                    tmp[(y - r).coerceAtLeast(0) * w + x]
            }
        }
        return out
    }

    /** Sobel gradient magnitude. */
    fun sobel(g: IntArray, w: Int, h: Int): IntArray {
        val out = IntArray(g.size)
        // The one-pixel border is skipped and stays 0, so every 3x3 neighbour index is in range.
        for (y in 1 until h - 1) for (x in 1 until w - 1) {
            val i = y * w + x
            val gx = (g[i - w + 1] + 2 * g[i + 1] + g[i + w + 1]) -
                (g[i - w - 1] + 2 * g[i - 1] + g[i + w - 1])
            val gy = (g[i + w - 1] + 2 * g[i + w] + g[i + w + 1]) -
                (g[i - w - 1] + 2 * g[i - w] + g[i - w + 1])
            // Uses |gx| + |gy| instead of the Euclidean magnitude, so no square root is needed.
            // The result ranges from 0 to 2040 for 8-bit input.
            out[i] = abs(gx) + abs(gy)
        }
        return out
    }

    /** Otsu threshold over [0, maxV]. */
    fun otsu(v: IntArray, maxV: Int): Int {
        // Values outside 0..maxV are clamped into the end bins rather than dropped.
        val hist = IntArray(maxV + 1)
        for (x in v) hist[x.coerceIn(0, maxV)]++
        val total = v.size.toDouble()
        var sum = 0.0
        for (t in hist.indices) sum += t * hist[t].toDouble()
        var wB = 0.0
        var sumB = 0.0
        var best = 0
        var bestVar = 0.0
        // Tries each threshold t with background = bins 0..t and foreground = the rest, and keeps
        // the t that maximises wB * wF * (mB - mF)^2, the between-class variance.
        for (t in hist.indices) {
            wB += hist[t]
            // Thresholds below the first occupied bin leave the background empty and are skipped.
            if (wB == 0.0) continue
            val wF = total - wB
            // Once every pixel is in the background, no higher t can split the data, so the search
            // ends.
            if (wF == 0.0) break
            sumB += t * hist[t].toDouble()
            val mB = sumB / wB
            val mF = (sum - sumB) / wF
            // Example: bins 10 and 200 with 50 pixels each. At t = 10, wB = wF = 50, mB = 10 and
            // mF = 200, so the value is 2500 * 190^2. A strict greater-than keeps the lowest t
            // that reaches the maximum.
            val between = wB * wF * (mB - mF) * (mB - mF)
            if (between > bestVar) { bestVar = between; best = t }
        }
        return best
    }

    // ── Connected components ───────────────────────────────────────

    /** Connected regions of `on` pixels with at least [minPixels] pixels
     *  (8-connectivity, iterative flood fill). Returns pixel-index lists. */
    fun components(on: BooleanArray, w: Int, h: Int, minPixels: Int): List<IntArray> {
        val seen = BooleanArray(on.size)
        val result = ArrayList<IntArray>()
        // A pixel is marked seen when pushed, so each is pushed at most once and a stack of
        // on.size entries cannot overflow.
        val stack = IntArray(on.size)
        for (start in on.indices) {
            if (!on[start] || seen[start]) continue
            var sp = 0
            stack[sp++] = start
            seen[start] = true
            val acc = ArrayList<Int>()
            while (sp > 0) {
                val p = stack[--sp]
                acc += p
                val px = p % w
                val py = p / w
                for (dy in -1..1) {
                    val ny = py + dy
                    if (ny !in 0 until h) continue
                    for (dx in -1..1) {
                        val nx = px + dx
                        if (nx !in 0 until w || (dx == 0 && dy == 0)) continue
                        val q = ny * w + nx
                        if (on[q] && !seen[q]) {
                            seen[q] = true
                            stack[sp++] = q
                        }
                    }
                }
            }
            // Regions smaller than minPixels are still flood-filled and marked seen, so their
            // pixels are never revisited from another start.
            if (acc.size >= minPixels) result += acc.toIntArray()
        }
        return result
    }

    // ── Geometry ───────────────────────────────────────────────────

    /** Andrew monotone chain convex hull. */
    fun hull(pts: List<Pt>): List<Pt> {
        // Fewer than three points are returned as given, unsorted.
        if (pts.size < 3) return pts
        // Sorting by x and then y lets one left-to-right sweep build the lower chain and a
        // reversed sweep build the upper chain.
        val p = pts.sortedWith(compareBy({ it.x }, { it.y }))
        val lower = ArrayList<Pt>()
        for (pt in p) {
            // Pops while the last two points and pt make a turn with a cross product of zero or
            // less. Collinear points are dropped, so only strict corners remain.
            while (lower.size >= 2 && cross(lower[lower.size - 2], lower[lower.size - 1], pt) <= 0) {
                lower.removeAt(lower.size - 1)
            }
            lower += pt
        }
        val upper = ArrayList<Pt>()
        for (pt in p.asReversed()) {
            while (upper.size >= 2 && cross(upper[upper.size - 2], upper[upper.size - 1], pt) <= 0) {
                upper.removeAt(upper.size - 1)
            }
            upper += pt
        }
        // Each chain's last point is the first point of the other chain, so removing it avoids
        // listing the two extreme points twice.
        lower.removeAt(lower.size - 1)
        upper.removeAt(upper.size - 1)
        return lower + upper
    }

    /**
     * Z component of (a - o) x (b - o). It is positive for a turn one way, negative for the other
     * and zero when the three points are collinear.
     */
    private fun cross(o: Pt, a: Pt, b: Pt) =
        (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)

    fun polygonArea(p: List<Pt>): Double {
        var s = 0.0
        for (i in p.indices) {
            val a = p[i]; val b = p[(i + 1) % p.size]
            // Shoelace term. Example: the unit square (0,0),(1,0),(1,1),(0,1) sums to 2, giving
            // area 1 whatever the winding direction.
            s += a.x * b.y - b.x * a.y
        }
        return abs(s) / 2
    }

    /** Douglas-Peucker simplification of a closed polygon to ≤ maxPoints. */
    fun simplify(poly: List<Pt>, maxPoints: Int): List<Pt> {
        var eps = 1.0
        var result = poly
        if (result.size <= maxPoints) return result
        // Each pass simplifies the original polygon with a tolerance 1.6 times the last, starting
        // at 1 px. The 1e6 cap allows at most 30 passes, and the result can still exceed maxPoints
        // when the cap is reached.
        while (result.size > maxPoints && eps < 1e6) {
            result = rdpClosed(poly, eps)
            eps *= 1.6
        }
        return result
    }

    private fun rdpClosed(p: List<Pt>, eps: Double): List<Pt> {
        // Split at the two mutually-farthest points, simplify each half.
        var best = -1.0
        var ai = 0; var bi = 0
        // Tries every pair of points, quadratic in the point count, to find the two farthest
        // apart. These act as fixed anchors of the closed outline.
        for (i in p.indices) for (j in i + 1 until p.size) {
            val d = hypot(p[i].x - p[j].x, p[i].y - p[j].y)
            if (d > best) { best = d; ai = i; bi = j }
        }
        // half1 runs from ai to bi. half2 runs from bi around the end of the list back to ai. The
        // two halves share only their endpoints.
        val half1 = p.subList(ai, bi + 1)
        val half2 = p.subList(bi, p.size) + p.subList(0, ai + 1)
        val s1 = rdp(half1, eps)
        val s2 = rdp(half2, eps)
        // s1 ends at bi and s2 ends at ai, so dropping each list's last point keeps each anchor
        // exactly once.
        return s1.dropLast(1) + s2.dropLast(1)
    }

    private fun rdp(p: List<Pt>, eps: Double): List<Pt> {
        if (p.size < 3) return p
        val a = p.first(); val b = p.last()
        var maxD = 0.0; var idx = 0
        for (i in 1 until p.size - 1) {
            val d = lineDistance(p[i], a, b)
            if (d > maxD) { maxD = d; idx = i }
        }
        return if (maxD > eps) {
            // Splits at the farthest point and recurses on both sides. The left result drops its
            // last point because the right result starts with the same point idx.
            rdp(p.subList(0, idx + 1), eps).dropLast(1) + rdp(p.subList(idx, p.size), eps)
        } else listOf(a, b)
    }

    fun lineDistance(p: Pt, a: Pt, b: Pt): Double {
        val dx = b.x - a.x; val dy = b.y - a.y
        val len = hypot(dx, dy)
        if (len < 1e-9) return hypot(p.x - a.x, p.y - a.y)
        // Perpendicular distance to the infinite line through a and b: the cross product magnitude
        // divided by |ab|. When a and b coincide it falls back to the distance from a.
        return abs(dy * p.x - dx * p.y + b.x * a.y - b.y * a.x) / len
    }

    /** The largest-area quad whose vertices are a subset of the
     *  (simplified) hull, found by exhaustive search since hulls
     *  simplify to few points. */
    fun largestQuad(hull: List<Pt>): Quad? {
        // With at most 22 points, the search below checks at most C(22,4) = 7315 quads.
        val pts = simplify(hull, 22)
        if (pts.size < 4) return null
        var best: List<Pt>? = null
        var bestArea = -1.0
        val n = pts.size
        // The indices rise in hull order, so each candidate quad keeps the hull's cyclic order and
        // its shoelace area is that of a simple polygon.
        for (a in 0 until n) for (b in a + 1 until n) for (c in b + 1 until n) for (d in c + 1 until n) {
            val quad = listOf(pts[a], pts[b], pts[c], pts[d])
            val area = polygonArea(quad)
            if (area > bestArea) { bestArea = area; best = quad }
        }
        return best?.let { order(it) }
    }

    /** Order 4 points as TL, TR, BR, BL via centroid angles + corner role. */
    fun order(pts: List<Pt>): Quad {
        val cx = pts.sumOf { it.x } / pts.size
        val cy = pts.sumOf { it.y } / pts.size
        // Example: the corners (0,0),(10,0),(10,10),(0,10) have centroid (5,5). Their angles are
        // -135°, -45°, 45° and 135°, which sorts them as TL, TR, BR, BL.
        val sorted = pts.sortedBy { atan2(it.y - cy, it.x - cx) } // clockwise in screen coords
        // Rotate so the point with the smallest x+y (top-left) is first.
        var start = 0
        var min = Double.MAX_VALUE
        for (i in sorted.indices) {
            val s = sorted[i].x + sorted[i].y
            if (s < min) { min = s; start = i }
        }
        // Expects exactly four points; the modulo 4 wraps from the chosen start.
        val ordered = (0 until 4).map { sorted[(start + it) % 4] }
        return Quad(ordered[0], ordered[1], ordered[2], ordered[3])
    }

    /** Fraction of the quad's outline (sampled densely) that lies on an
     *  edge-map pixel (5x5 tolerance). */
    fun support(q: Quad, edges: BooleanArray, w: Int, h: Int): Double {
        val pts = q.points
        var hit = 0
        var total = 0
        for (e in 0 until 4) {
            val a = pts[e]; val b = pts[(e + 1) % 4]
            // About one sample every 3 px, and at least 8 steps. Example: a 60 px side gives 20
            // steps, with t running from 0.14 to 0.86.
            val steps = maxOf(8, (hypot(b.x - a.x, b.y - a.y) / 3).toInt())
            for (k in 1 until steps) { // sample 10%..90% of each side, skipping the corners
                val t = 0.1 + 0.8 * k / steps
                val x = (a.x + (b.x - a.x) * t).roundToInt()
                val y = (a.y + (b.y - a.y) * t).roundToInt()
                total++
                scan@ for (dy in -2..2) for (dx in -2..2) {
                    val nx = x + dx; val ny = y + dy
                    if (nx !in 0 until w || ny !in 0 until h) continue
                    // A sample counts once if any pixel in its 5x5 window is an edge. Neighbours
                    // outside the image are skipped.
                    if (edges[ny * w + nx]) { hit++; break@scan }
                }
            }
        }
        return if (total == 0) 0.0 else hit.toDouble() / total
    }

    /** Scale a quad about its centroid. factor > 1 grows it. */
    fun scaleAboutCentroid(q: Quad, f: Double, w: Int, h: Int): Quad {
        val cx = q.points.sumOf { it.x } / 4
        val cy = q.points.sumOf { it.y } / 4
        // Each scaled corner is clamped into the image, so a grown quad near the border is
        // flattened against the frame edge.
        fun s(pt: Pt) = Pt(
            cx + (pt.x - cx) * f,
            cy + (pt.y - cy) * f,
        ).let { Pt(it.x.coerceIn(0.0, w - 1.0), it.y.coerceIn(0.0, h - 1.0)) }
        return Quad(s(q.tl), s(q.tr), s(q.br), s(q.bl))
    }

    /** Inward-move a quad's corners by `d` px along their angle bisectors
     *  (path-length cap keeps sharp corners from exploding). */
    fun inset(q: Quad, d: Double, w: Int, h: Int): Quad {
        val pts = q.points
        val out = ArrayList<Pt>(4)
        for (i in 0..3) {
            val corner = pts[i]
            val prev = pts[(i + 3) % 4]
            val next = pts[(i + 1) % 4]
            val l1 = hypot(prev.x - corner.x, prev.y - corner.y)
            val l2 = hypot(next.x - corner.x, next.y - corner.y)
            // Any corner whose neighbouring corner coincides with it leaves the whole quad
            // unchanged.
            if (l1 < 1e-6 || l2 < 1e-6) return q
            val ux1 = (prev.x - corner.x) / l1; val uy1 = (prev.y - corner.y) / l1
            val ux2 = (next.x - corner.x) / l2; val uy2 = (next.y - corner.y) / l2
            // The sum of the two unit edge vectors points along the angle bisector. It is zero for
            // a straight 180° corner, which also returns q unchanged.
            val vx = ux1 + ux2; val vy = uy1 + uy2
            val vl = hypot(vx, vy)
            if (vl < 1e-6) return q
            val nx = vx / vl; val ny = vy / vl
            // This is the sine of half the corner angle, so moving d / sin along the bisector
            // keeps the corner d px from both edges. Example: at 90° the step for d = 2.5 is 2.5 /
            // 0.707 ≈ 3.54 px. The 0.2 floor limits the step to 5d.
            val cross = abs(ux1 * ny - uy1 * nx).coerceAtLeast(0.2)
            val step = d / cross
            out += Pt(
                (corner.x + nx * step).coerceIn(0.0, w - 1.0),
                (corner.y + ny * step).coerceIn(0.0, h - 1.0),
            )
        }
        return Quad(out[0], out[1], out[2], out[3])
    }

    // ── Detection ──────────────────────────────────────────────────

    class Detection(val quad: Quad, val support: Double, val source: String)

    fun detect(argb: IntArray, w: Int, h: Int): Detection? {
        /**
         * Frames smaller than 16 px on either side return null without any work.
         */
        if (w < 16 || h < 16) return null
        val g = blur(blur(gray(argb), w, h, 2), w, h, 2)
        val grad = sobel(g, w, h)
        /**
         * The floor of 1 avoids a division by zero on a flat image whose gradients are all 0.
         */
        val maxG = max(1, grad.maxOrNull() ?: 1)
        /**
         * Rescales the gradients so the strongest becomes 255, computing in Long before truncating
         * to Int.
         */
        val gradAbs = IntArray(grad.size) { (grad[it] * 255L / maxG).toInt() }
        val rawT = otsu(gradAbs, 255)
        /**
         * Otsu's choice is used only when it is at least 24.
         */
        val threshold = max(rawT, 24)
        val edges = BooleanArray(gradAbs.size) { gradAbs[it] > threshold }
        // Dilate the edge map by one pixel before finding components.
        val mask = BooleanArray(edges.size)
        /**
         * The undilated edges stay separate, and support scoring later uses them. Only component
         * finding uses the dilated mask.
         */
        for (y in 0 until h) for (x in 0 until w) if (edges[y * w + x]) {
            for (dy in -1..1) for (dx in -1..1) {
                val nx = x + dx; val ny = y + dy
                if (nx in 0 until w && ny in 0 until h) mask[ny * w + nx] = true
            }
        }
        val frameArea = w.toDouble() * h
        val found = ArrayList<Detection>()
        /**
         * Edge regions need at least (w + h) / 2 pixels; for 640x480 that is 560.
         */
        for (comp in components(mask, w, h, (w + h) / 2)) {
            considerComponent(w, h, frameArea, edges, found, comp, "edges")
        }
        // Largest bright region (paper against a darker background).
        val bright = BooleanArray(g.size)
        /**
         * Otsu on the blurred grey splits bright from dark. Only the single largest bright region
         * of at least 8% of the frame is tried.
         */
        val brightT = otsu(g, 255)
        for (i in g.indices) bright[i] = g[i] > brightT
        components(bright, w, h, (frameArea * 0.08).toInt()).maxByOrNull { it.size }?.let { blob ->
            considerComponent(w, h, frameArea, edges, found, blob, "bright")
        }
        // Keep well-supported quads that don't fill the whole frame and
        // pick the best by area weighted with support.
        val best = found.filter { it.support >= 0.55 && it.quad.area() < frameArea * 0.985 }
            .maxByOrNull { it.quad.area() * (it.support + 0.5) } ?: return null
        /**
         * The winner's score is area * (support + 0.5). Example: area 100k at support 0.6 scores
         * 110k, while area 90k at support 0.9 scores 126k and wins. The chosen quad is pulled 2.5
         * px inward.
         */
        return Detection(inset(best.quad, 2.5, w, h), best.support, best.source)
    }

    private fun considerComponent(
        w: Int, h: Int, frameArea: Double, edges: BooleanArray,
        out: ArrayList<Detection>, comp: IntArray, source: String,
    ) {
        // Computes the region's bounding box for the quarter-frame span test below.
        var minX = w; var maxX = 0; var minY = h; var maxY = 0
        for (p in comp) {
            val x = p % w; val y = p / w
            if (x < minX) minX = x
            if (x > maxX) maxX = x
            if (y < minY) minY = y
            if (y > maxY) maxY = y
        }
        // Reject components spanning less than a quarter of the frame in either direction.
        if (maxX - minX < w * 0.25 || maxY - minY < h * 0.25) return
        // lo and hi hold the leftmost and rightmost x per row, with -1 meaning the row is empty.
        val lo = IntArray(h) { -1 }
        val hi = IntArray(h) { -1 }
        for (p in comp) {
            val x = p % w; val y = p / w
            if (lo[y] < 0 || x < lo[y]) lo[y] = x
            if (x > hi[y]) hi[y] = x
        }
        val pts = ArrayList<Pt>()
        // Only these row extremes go into the hull, one or two points per row. They have the same
        // convex hull as the full region.
        for (y in 0 until h) {
            if (lo[y] < 0) continue
            pts += Pt(lo[y].toDouble(), y.toDouble()); if (hi[y] != lo[y]) pts += Pt(hi[y].toDouble(), y.toDouble())
        }
        // Returns without adding anything if no quad can be formed.
        val quad = largestQuad(hull(pts)) ?: return
        // Quads under 12% of the frame, or not convex, are dropped before the costlier support
        // scoring.
        if (quad.area() < 0.12 * frameArea || !quad.isConvex()) return
        val s = support(quad, edges, w, h)
        // A genuine border must score clearly higher than slightly shrunk
        // and grown copies of the quad.
        val grown = support(scaleAboutCentroid(quad, 1.07, w, h), edges, w, h)
        val shrunk = support(scaleAboutCentroid(quad, 0.93, w, h), edges, w, h)
        // Example: s = 0.8 with grown 0.5 and shrunk 0.65 gives a margin of 0.15, below 0.20, so
        // the quad is rejected.
        if (s - maxOf(grown, shrunk) < 0.20) return
        out += Detection(quad, s, source)
    }

    // ── Perspective warp ───────────────────────────────────────────

    /** 3x3 perspective transform mapping the four src points onto the
     *  four dst points. Returned as flat row-major 3x3 (h[8] is fixed at 1). */
    fun homography(src: List<Pt>, dst: List<Pt>): DoubleArray? {
        // Eight equations in the unknowns h0..h7, each row augmented with its right-hand side in
        // column 8. Each point pair gives one row for x and one for y.
        val a = Array(8) { DoubleArray(9) }
        for (i in 0 until 4) {
            val sx = src[i].x; val sy = src[i].y
            val dx = dst[i].x; val dy = dst[i].y
            // From dx = (h0 sx + h1 sy + h2) / (h6 sx + h7 sy + 1), multiplied out so it is linear
            // in the unknowns.
            a[i * 2] = doubleArrayOf(sx, sy, 1.0, 0.0, 0.0, 0.0, -dx * sx, -dx * sy, dx)
            a[i * 2 + 1] = doubleArrayOf(0.0, 0.0, 0.0, sx, sy, 1.0, -dy * sx, -dy * sy, dy)
        }
        // Gaussian elimination with partial pivoting.
        for (col in 0 until 8) {
            var pivot = col
            for (r in col + 1 until 8) if (abs(a[r][col]) > abs(a[pivot][col])) pivot = r
            if (abs(a[pivot][col]) < 1e-12) return null
            val tmp = a[col]; a[col] = a[pivot]; a[pivot] = tmp
            val div = a[col][col]
            for (c in col..8) a[col][c] /= div
            // Clears the pivot column in every other row, above as well as below, so column 8 ends
            // up holding the solution with no back-substitution.
            for (r in 0 until 8) if (r != col) {
                val f = a[r][col]
                if (f != 0.0) for (c in col..8) a[r][c] -= f * a[col][c]
            }
        }
        // The system can't be solved when a pivot is below 1e-12, for example when three points
        // are collinear; it then returns null instead.
        return DoubleArray(9) { if (it == 8) 1.0 else a[it][8] }
    }

    fun apply(hm: DoubleArray, x: Double, y: Double): Pt {
        val wz = hm[6] * x + hm[7] * y + hm[8]
        return Pt((hm[0] * x + hm[1] * y + hm[2]) / wz, (hm[3] * x + hm[4] * y + hm[5]) / wz)
    }

    fun distance(a: Pt, b: Pt) = sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y))

    /** Output size from the quad's side lengths, capped at [maxSide]. */
    fun outputSize(q: Quad, maxSide: Int = 2200): Pair<Int, Int> {
        fun side(a: Pt, b: Pt) = hypot(a.x - b.x, a.y - b.y)
        var outW = max(side(q.tl, q.tr), side(q.bl, q.br))
        var outH = max(side(q.tl, q.bl), side(q.tr, q.br))
        val long = max(outW, outH)
        if (long > maxSide) {
            outW = outW * maxSide / long
            outH = outH * maxSide / long
        }
        return Pair(max(1, outW.roundToInt()), max(1, outH.roundToInt()))
    }

    /** Perspective-correct the [q] region of an ARGB image into
     *  (outW, outH). Bilinear sampling with coordinates clamped to the
     *  image; a degenerate quad yields an all-white result. */
    fun warp(argb: IntArray, w: Int, h: Int, q: Quad, outW: Int, outH: Int): IntArray {
        val dst = listOf(Pt(0.0, 0.0), Pt(outW - 1.0, 0.0), Pt(outW - 1.0, outH - 1.0), Pt(0.0, outH - 1.0))
        // Solves from the output rectangle to the quad, so every output pixel maps back to one
        // source position and none is left unfilled. A failed solve returns -1 everywhere, which
        // is opaque white.
        val hm = homography(dst, q.points) ?: return IntArray(outW * outH) { -1 }
        val out = IntArray(outW * outH)
        for (y in 0 until outH) for (x in 0 until outW) {
            val s = apply(hm, x.toDouble(), y.toDouble())
            out[y * outW + x] = sample(argb, w, h, s.x, s.y)
        }
        return out
    }

    fun sample(argb: IntArray, w: Int, h: Int, sx: Double, sy: Double): Int {
        val x = sx.coerceIn(0.0, w - 1.0)
        val y = sy.coerceIn(0.0, h - 1.0)
        val x0 = x.toInt(); val y0 = y.toInt()
        // The right and bottom neighbours are clamped, so the last row and column interpolate with
        // themselves.
        val x1 = min(x0 + 1, w - 1); val y1 = min(y0 + 1, h - 1)
        val fx = x - x0; val fy = y - y0
        val c00 = argb[y0 * w + x0]; val c10 = argb[y0 * w + x1]
        val c01 = argb[y1 * w + x0]; val c11 = argb[y1 * w + x1]
        fun ch(shift: Int): Int {
            val v00 = (c00 shr shift) and 0xFF; val v10 = (c10 shr shift) and 0xFF
            val v01 = (c01 shr shift) and 0xFF; val v11 = (c11 shr shift) and 0xFF
            val r = v00 * (1 - fx) * (1 - fy) + v10 * fx * (1 - fy) +
                v01 * (1 - fx) * fy + v11 * fx * fy
            return r.roundToInt().coerceIn(0, 255)
        }
        // Each channel is interpolated separately and alpha is forced to 0xFF. Example: sx = 2.25
        // weights column 2 by 0.75 and column 3 by 0.25.
        return (0xFF shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    // ── Filters (colour modes) ─────────────────────────────────────

    private fun rgb(v: Int) = (0xFF shl 24) or (v shl 16) or (v shl 8) or v

    fun toGrey(argb: IntArray): IntArray {
        val g = gray(argb)
        return IntArray(g.size) { rgb(g[it]) }
    }

    /** Adaptive (local-mean) black & white — survives uneven lighting. */
    fun blackWhite(argb: IntArray, w: Int, h: Int, offset: Double = 0.13): IntArray {
        val g = gray(argb)
        // The integral image has an extra zero row and column, so any box sum is four lookups with
        // no edge checks.
        val integral = IntArray((w + 1) * (h + 1))
        for (y in 0 until h) {
            var row = 0
            for (x in 0 until w) {
                row += g[y * w + x]
                integral[(y + 1) * (w + 1) + x + 1] = integral[y * (w + 1) + x + 1] + row
            }
        }
        // Example: for 1920x1080, r = 40 and the full window is 81x81. Windows are cut at the
        // border, and count uses their real size.
        val r = (max(w, h) / 48).coerceAtLeast(4)
        val out = IntArray(g.size)
        for (y in 0 until h) for (x in 0 until w) {
            val x0 = (x - r).coerceAtLeast(0); val x1 = (x + r).coerceAtMost(w - 1)
            val y0 = (y - r).coerceAtLeast(0); val y1 = (y + r).coerceAtMost(h - 1)
            val count = (x1 - x0 + 1) * (y1 - y0 + 1)
            val sum = integral[(y1 + 1) * (w + 1) + x1 + 1] - integral[y0 * (w + 1) + x1 + 1] -
                integral[(y1 + 1) * (w + 1) + x0] + integral[y0 * (w + 1) + x0]
            val mean = sum.toDouble() / count
            // A pixel turns black only when it is more than offset (13% by default) darker than
            // its local mean; otherwise it turns white.
            out[y * w + x] = if (g[y * w + x] < mean * (1 - offset)) rgb(0) else rgb(255)
        }
        return out
    }

    /** Enhance: normalise each pixel against a smooth background estimate
     *  (the max of each 8x8 block, blurred and bilinearly upsampled), then
     *  stretch the contrast. Colour is kept by scaling all RGB channels by
     *  the same gain. */
    fun enhance(argb: IntArray, w: Int, h: Int): IntArray {
        val g = gray(argb)
        val blockSide = 8
        // Block counts round down, so trailing columns or rows narrower than 8 px have no block of
        // their own and take the nearest block's value.
        val bw = max(1, w / blockSide)
        val bh = max(1, h / blockSide)
        val block = IntArray(bw * bh)
        for (by in 0 until bh) for (bx in 0 until bw) {
            var m = 0
            for (yy in 0 until blockSide) for (xx in 0 until blockSide) {
                val x = min(w - 1, bx * blockSide + xx)
                val y = min(h - 1, by * blockSide + yy)
                val v = g[y * w + x]; if (v > m) m = v
            }
            block[by * bw + bx] = m
        }
        // Smoothing radius in blocks, at least 1, applied twice so the max-based paper estimate
        // changes gradually.
        val r = (max(bw, bh) / 20).coerceAtLeast(1)
        val background = blur(blur(block, bw, bh, r), bw, bh, r)
        val out = IntArray(argb.size)
        for (y in 0 until h) {
            // Block centres lie at (b + 0.5) * 8 px, so subtracting 0.5 makes the interpolation
            // line up with them, clamped at the outer blocks.
            val fy = (y.toDouble() / blockSide - 0.5).coerceIn(0.0, (bh - 1).toDouble())
            val by0 = fy.toInt(); val by1 = (by0 + 1).coerceAtMost(bh - 1)
            val wy = fy - by0
            for (x in 0 until w) {
                val fx = (x.toDouble() / blockSide - 0.5).coerceIn(0.0, (bw - 1).toDouble())
                val bx0 = fx.toInt(); val bx1 = (bx0 + 1).coerceAtMost(bw - 1)
                val wx = fx - bx0
                val bg0 = background[by0 * bw + bx0] * (1 - wx) + background[by0 * bw + bx1] * wx
                val bg1 = background[by1 * bw + bx0] * (1 - wx) + background[by1 * bw + bx1] * wx
                // The floor of 40 caps the gain at 255 / 40 ≈ 6.4, so dark regions are not boosted
                // without limit.
                val bg = (bg0 * (1 - wy) + bg1 * wy).coerceAtLeast(40.0)
                val gain = 255.0 / bg
                val c = argb[y * w + x]
                fun ch(shift: Int): Int {
                    // A pixel equal to its background estimate becomes 255. Example: v = 200
                    // stretches to 255 - 55 * 1.25 = 186.25, which rounds to 186.
                    val v = ((c shr shift) and 0xFF) * gain
                    // Linear contrast stretch anchored at white.
                    return (255.0 + (v - 255.0) * 1.25).roundToInt().coerceIn(0, 255)
                }
                out[y * w + x] = (0xFF shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
            }
        }
        return out
    }

    fun rotate90(argb: IntArray, w: Int, h: Int): IntArray {
        val out = IntArray(argb.size)
        for (y in 0 until h) for (x in 0 until w) {
            // Rotates clockwise: the result is h wide and w tall, and source (x, y) moves to (h -
            // 1 - y, x). Callers must swap w and h afterwards.
            val nx = h - 1 - y
            out[x * h + nx] = argb[y * w + x]
        }
        return out
    }

    // ── Page composition ───────────────────────────────────────────

    fun pageSize(kind: String, w: Int, h: Int): Pair<Int, Int> = when (kind) {
        "a4" -> if (h >= w) Pair(595, 842) else Pair(842, 595)
        "letter" -> if (h >= w) Pair(612, 792) else Pair(792, 612)
        else -> { // fit: original size at 150 dpi (72pt = 1in)
            // 150 px per inch becomes 0.48 pt per pixel, capped so the long side is at most 1190
            // pt. Example: a 3000 px side would be 1440 pt, so the scale drops to 1190 / 3000.
            val scale = if ((max(w, h) * 72.0 / 150) > 1190) 1190.0 / max(w, h) else 72.0 / 150
            Pair(max(1, (w * scale).roundToInt()), max(1, (h * scale).roundToInt()))
        }
    }

    /** Aspect-preserving fit of (w,h) inside (pageW,pageH) with margin. */
    fun fitRect(pageW: Int, pageH: Int, w: Int, h: Int, margin: Int): DoubleArray {
        val availW = pageW - 2 * margin
        val availH = pageH - 2 * margin
        // The smaller ratio limits the scale, so the image fits both ways and keeps its aspect
        // ratio.
        val scale = min(availW / w.toDouble(), availH / h.toDouble())
        val dw = w * scale; val dh = h * scale
        // Returns x, y, width and height in page units, centred on the page.
        return doubleArrayOf((pageW - dw) / 2, (pageH - dh) / 2, dw, dh)
    }
}
