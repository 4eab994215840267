/*
 * Models a share link decoded from JSON: access settings such as password and download limits,
 * view and download counters, and state. Parsing goes through from, which maps snake_case keys to
 * properties.
 */
package com.welmelix.app.core

import org.json.JSONObject

/** A share link. */
data class Link(
    val id: Long,
    val code: String,
    val url: String,
    val node: Long,
    val password: Boolean,
    val expires: Long,
    val allowDownload: Boolean,
    val maxDownloads: Long,
    val views: Long,
    val downloads: Long,
    val disabled: Boolean,
    val state: String,
    val created: Long,
    val name: String = "",
    val dir: Boolean = false,
    val gone: Boolean = false,
) {
    val open: Boolean get() = state.isEmpty()

    companion object {
        // The last three fields have constructor defaults, but from always passes them, so a
        // missing key takes whatever str or truthy return.
        fun from(j: JSONObject) = Link(
            j.optLong("id"), j.str("code"), j.str("url"), j.optLong("node"),
            j.truthy("password"), j.optLong("expires"), j.truthy("allow_download"),
            j.optLong("max_downloads"), j.optLong("views"), j.optLong("downloads"),
            j.truthy("disabled"), j.str("state"), j.optLong("created"),
            j.str("name"), j.truthy("dir"), j.truthy("gone"),
        )
    }
}
