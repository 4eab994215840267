/*
 * Reads workspace id and name from JSON; null yields 0 and empty name.
 */
package com.welmelix.app.core

import org.json.JSONObject

data class Workspace(val id: Long, val name: String) {
    companion object {
        fun from(j: JSONObject?) = Workspace(j?.optLong("id") ?: 0, j?.str("name") ?: "")
    }
}
