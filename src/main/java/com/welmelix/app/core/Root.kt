/*
 * Holds one reachable root's metadata parsed from JSON, derives write and manage rights from its
 * role and lock, and writes itself back under the same keys.
 */
package com.welmelix.app.core

import org.json.JSONArray
import org.json.JSONObject

/** A root the account can reach, with its role and owner. */
data class Root(
    val root: String, val type: String, val name: String,
    val space: Long, val top: Long, val role: String, val owner: String,
    val locked: Boolean = false, val ownerAvatar: String = "",
) {
    /**
     * A locked root denies writing whatever the role; otherwise only owner or editor may write.
     */
    val canWrite get() = !locked && (role == "owner" || role == "editor")
    val canManage get() = !locked && role == "owner"
    /**
     * Uses the keys that from reads, so the output parses back.
     */
    fun toJson(): JSONObject = JSONObject().put("root", root).put("type", type).put("name", name)
        .put("space", space).put("top", top).put("role", role).put("owner", owner)
        .put("locked", locked).put("owner_avatar", ownerAvatar)
    companion object {
        fun from(j: JSONObject) = Root(str(j, "root"), str(j, "type"), str(j, "name"),
            j.optLong("space"), j.optLong("top"), str(j, "role"), str(j, "owner"),
            truthy(j, "locked"), str(j, "owner_avatar"))
        fun list(a: JSONArray?) = mapObjects(a) { from(it) }
    }
}
