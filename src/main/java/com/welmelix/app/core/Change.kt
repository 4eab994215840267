/*
 * Builds a change from JSON: deleted rows keep only id and rev, and all others parse a full Entry.
 */
package com.welmelix.app.core

import org.json.JSONObject

data class Change(val id: Long, val deleted: Boolean, val rev: Long, val entry: Entry?) {
    companion object {
        fun from(j: JSONObject): Change {
            return if (j.truthy("deleted")) Change(j.optLong("id"), true, j.optLong("rev"), null)
            else Entry.from(j).let { Change(it.id, false, it.rev, it) }
        }
    }
}
