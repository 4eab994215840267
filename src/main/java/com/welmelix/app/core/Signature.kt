/*
 * Turns raw pad strokes into a signature sized by its width and stores it as JSON. fromPad fits
 * the points into a padded box, so x runs 0 to 1 and y runs 0 to the aspect. toJson and fromJson
 * store and rebuild the flat x,y float arrays.
 */
package com.welmelix.app.core

import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/* A drawn signature: strokes normalised by width: x∈[0,1], y∈[0,aspect]. */
class Signature(val strokes: List<FloatArray>, val aspect: Float) {
    /**
     * A stroke counts only with at least two points (four floats), which is why fromPad stretches
     * a single point into a short stroke.
     */
    val isEmpty: Boolean get() = strokes.all { it.size < 4 }

    fun toJson(): JSONObject = JSONObject().put("aspect", aspect.toDouble()).put("strokes", JSONArray().apply {
        for (s in strokes) put(JSONArray().apply { for (v in s) put(v.toDouble()) })
    })

    companion object {
        /** From the pad's raw strokes: normalised and fitted into a unit box with margins. */
        fun fromPad(strokes: List<FloatArray>): Signature? {
            val pts = strokes.filter { it.size >= 2 }
            if (pts.isEmpty()) return null
            var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
            // Walks the x,y pairs, and an odd trailing float is skipped.
            for (s in pts) for (i in 0 until s.size - 1 step 2) {
                minX = min(minX, s[i]); maxX = max(maxX, s[i]); minY = min(minY, s[i + 1]); maxY = max(maxY, s[i + 1])
            }
            // Clamping each side to 1 keeps the scale finite when all points share one x or y.
            val bw = max(maxX - minX, 1f); val bh = max(maxY - minY, 1f)
            val pad = max(bw, bh) * 0.04f
            val l = minX - pad; val t = minY - pad
            // Scale is based on the padded width alone. For a 200×50 box, pad is 8, scale is
            // 1/216, x spans 0 to 1 and the aspect is 66/216, about 0.31.
            val scale = 1f / (bw + 2 * pad)
            val out = pts.map { s ->
                val n = if (s.size == 2) 4 else s.size
                FloatArray(n).also { f ->
                    for (i in 0 until s.size - 1 step 2) {
                        f[i] = (s[i] - l) * scale
                        f[i + 1] = (s[i + 1] - t) * scale
                    }
                    if (s.size == 2) { f[2] = f[0] + 0.002f; f[3] = f[1] }  // a point → a tiny stroke
                }
            }
            // aspect = height / width of the box with margins
            return Signature(out, (bh + 2 * pad) * scale)
        }

        fun fromJson(j: JSONObject?): Signature? {
            if (j == null) return null
            val sa = j.optJSONArray("strokes") ?: return null
            val ss = List(sa.length()) { i -> val a = sa.getJSONArray(i); FloatArray(a.length()) { k -> a.getDouble(k).toFloat() } }
            // Aspect falls back to 0.4 when missing, and the result is null when every stroke has
            // fewer than four floats.
            val sig = Signature(ss, j.optDouble("aspect", 0.4).toFloat())
            return if (sig.isEmpty) null else sig
        }
    }
}
