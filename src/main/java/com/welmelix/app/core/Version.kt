/*
 * Builds one stored file version from a JSON object. Any numeric field missing from the JSON
 * becomes 0 through optLong.
 */
package com.welmelix.app.core

import org.json.JSONObject

/** One historical version of a file. */
data class Version(
    val id: Long, val bytes: Long, val hash: String, val mtime: Long,
    val created: Long, val by: String, val device: String, val current: Boolean,
) {
    companion object {
        fun from(j: JSONObject) = Version(
            j.optLong("id"), j.optLong("bytes"), j.str("hash"), j.optLong("mtime"),
            j.optLong("created"), j.str("by"), j.str("device"), j.truthy("current"),
        )
    }
}
