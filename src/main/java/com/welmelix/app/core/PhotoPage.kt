package com.welmelix.app.core

import org.json.JSONObject

/** One page of the photo timeline: [taken] capture times (ms) and [kinds] by entry id. */
class PhotoPage(
    val entries: List<Entry>, val taken: Map<Long, Long>, val kinds: Map<Long, String>,
    val cursor: String, val hasMore: Boolean,
) {
    companion object {
        fun from(j: JSONObject): PhotoPage {
            val taken = HashMap<Long, Long>()
            val kinds = HashMap<Long, String>()
            j.optJSONObject("taken")?.let { t -> for (k in t.keys()) k.toLongOrNull()?.let { taken[it] = t.optLong(k) } }
            j.optJSONObject("kinds")?.let { t -> for (k in t.keys()) k.toLongOrNull()?.let { kinds[it] = t.str(k) } }
            return PhotoPage(Entry.list(j), taken, kinds, j.str("cursor"), j.truthy("has_more"))
        }
    }
}
