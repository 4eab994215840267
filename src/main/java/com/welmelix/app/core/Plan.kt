/*
 * Turns an optional JSON object into an immutable Plan, copying its features and limits key by
 * key, and answers feature checks against that map.
 */
package com.welmelix.app.core

import org.json.JSONObject

/** Decodes the plan payload. Treat a missing/unknown flag as DENIED — fail closed. */
data class Plan(
    val code: String,
    val name: String,
    val expires: String,
    val trial: Boolean,
    val features: Map<String, Boolean>,
    val limits: Map<String, Long>
) {
    /**
     * Only a stored true counts, so any key absent from features, as on an empty Plan, yields
     * false.
     */
    fun has(key: String): Boolean = features[key] == true

    companion object {
        fun from(j: JSONObject?): Plan {
            // A null payload gives an empty plan instead of throwing.
            if (j == null) return Plan("", "", "", false, emptyMap(), emptyMap())
            val f = HashMap<String, Boolean>()
            j.optJSONObject("features")?.let { o ->
                val it = o.keys()
                while (it.hasNext()) { val k = it.next(); f[k] = o.truthy(k) }
            }
            val l = HashMap<String, Long>()
            j.optJSONObject("limits")?.let { o ->
                val it = o.keys()
                // optLong yields 0 when a value can't be read as a number, so such limits become
                // 0.
                while (it.hasNext()) { val k = it.next(); l[k] = o.optLong(k) }
            }
            return Plan(j.str("code"), j.str("name"), j.str("expires"), j.truthy("trial"), f, l)
        }
    }
}
