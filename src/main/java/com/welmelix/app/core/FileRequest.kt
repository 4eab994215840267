/*
 * Holds one file request decoded from a JSON object: its target folder, its limits, its upload
 * counts and its state. The companion's from reads each field by its snake_case key, so max_mb
 * fills maxMb.
 */
package com.welmelix.app.core

import org.json.JSONObject

/** A file request — a page that collects uploads into a drive folder. */
data class FileRequest(
    val id: Long,
    val code: String,
    val url: String,
    val node: Long,
    val folder: String,
    val title: String,
    val message: String,
    val expires: Long,
    val maxMb: Long,
    val files: Long,
    val bytes: Long,
    val disabled: Boolean,
    val state: String,
    val created: Long,
) {
    companion object {
        /**
         * Arguments are positional and must follow constructor order; optLong gives 0 for a
         * missing or non-numeric key.
         */
        fun from(j: JSONObject) = FileRequest(
            j.optLong("id"), j.str("code"), j.str("url"), j.optLong("node"),
            j.str("folder"), j.str("title"), j.str("message"), j.optLong("expires"),
            j.optLong("max_mb"), j.optLong("files"), j.optLong("bytes"),
            j.truthy("disabled"), j.str("state"), j.optLong("created"),
        )
    }
}
