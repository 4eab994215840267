/*
 * Parses one page of changes, with each entries row mapped through Change.from, plus a cursor and
 * flags for more pages and for reset.
 */
package com.welmelix.app.core

import org.json.JSONObject

data class Delta(
    val root: String,
    val role: String,
    val changes: List<Change>,
    val cursor: String,
    val hasMore: Boolean,
    val reset: Boolean,
) {
    companion object {
        fun from(j: JSONObject) = Delta(
            root = j.str("root"),
            role = j.str("role"),
            changes = mapObjects(j.optJSONArray("entries")) { Change.from(it) },
            cursor = j.str("cursor"),
            hasMore = j.truthy("has_more"),
            reset = j.truthy("reset"),
        )
    }
}
