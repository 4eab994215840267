/*
 * Decodes one directory listing page from JSON, with its root, parent id, breadcrumbs, paging
 * cursor and entries.
 */
package com.welmelix.app.core

import org.json.JSONObject

/** A directory listing page. */
data class Listing(
    val root: Root,
    val parent: Long,
    val crumbs: List<Crumb>,
    val cursor: String,
    val entries: List<Entry>,
) {
    companion object {
        /**
         * A missing root object becomes an empty JSONObject so that Root.from still runs;
         * Entry.list reads the whole object.
         */
        fun from(j: JSONObject) = Listing(
            root = Root.from(j.optJSONObject("root") ?: JSONObject()),
            parent = j.optLong("parent"),
            crumbs = mapObjects(j.optJSONArray("crumbs")) { c ->
                Crumb(c.optLong("id"), c.str("name"))
            },
            cursor = j.str("cursor"),
            entries = Entry.list(j),
        )
    }
}
