/*
 * Holds the server's storage quota, limits, feature flags and sync roots. from reads these out of
 * a JSON object, and toJson writes them back under the same keys. Roots go through Root's own list
 * and toJson.
 */
package com.welmelix.app.core

import org.json.JSONArray
import org.json.JSONObject

/* Quotas, limits, features and sync folders. */
data class SyncMe(
    val blockSize: Int, val maxBlockBytes: Long,
    val used: Long, val quota: Long, val myUsed: Long, val overQuota: Boolean, val maxFileBytes: Long,
    val versionDays: Int, val trashDays: Int,
    val features: Map<String, Boolean>,
    val roots: List<Root>
) {
    /**
     * A missing flag reads as false, just like one explicitly off.
     */
    fun has(key: String): Boolean = features[key] == true

    fun toJson(): JSONObject {
        val f = JSONObject()
        for ((k, v) in features) f.put(k, v)
        val r = JSONArray()
        for (root in roots) r.put(root.toJson())
        return JSONObject().put("block_size", blockSize).put("max_block_bytes", maxBlockBytes)
            .put("used", used).put("quota", quota).put("my_used", myUsed).put("over_quota", overQuota)
            .put("max_file_bytes", maxFileBytes).put("version_days", versionDays).put("trash_days", trashDays)
            .put("features", f).put("roots", r)
    }

    companion object {
        fun from(j: JSONObject): SyncMe {
            val features = HashMap<String, Boolean>()
            // With no "features" object, the map stays empty and every has() is false.
            j.optJSONObject("features")?.let { f -> for (k in f.keys()) features[k] = f.truthy(k) }
            // Missing numeric fields read as 0 through optLong and optInt.
            return SyncMe(
                // 4 MiB if the server sent no positive block size
                j.optInt("block_size", 4194304).takeIf { it > 0 } ?: 4194304,
                j.optLong("max_block_bytes"),
                j.optLong("used"),
                j.optLong("quota"),
                j.optLong("my_used"),
                j.truthy("over_quota"),
                j.optLong("max_file_bytes"),
                j.optInt("version_days"),
                j.optInt("trash_days"),
                features,
                Root.list(j.optJSONArray("roots"))
            )
        }
    }
}
