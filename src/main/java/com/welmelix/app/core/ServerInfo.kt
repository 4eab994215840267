/*
 * Parses the server's metadata JSON into one record, filling defaults for absent sections and
 * clamping intervals; flag lookups treat unlisted keys as allowed.
 */
package com.welmelix.app.core

import org.json.JSONObject

/** The server's privileges / metadata. A key missing from 'flags' = allowed. */
data class ServerInfo(
    val name: String, val version: String, val url: String, val allowRegister: Boolean,
    val upgradeTitle: String, val upgradeText: String, val upgradeUrl: String, val upgradeButton: String,
    val docsUrl: String, val supportEmail: String,
    val feedInterval: Int, val statsOn: Boolean, val statsInterval: Int,
    val blockSize: Int,
    val flags: Map<String, Boolean>,
) {
    fun flag(key: String) = flags[key] ?: true

    companion object {
        /**
         * A null input yields all defaults, since every nested section falls back to an empty
         * object.
         */
        fun from(j: JSONObject?): ServerInfo {
            val o = j ?: JSONObject()
            val up = o.optJSONObject("upgrade") ?: JSONObject()
            val help = o.optJSONObject("help") ?: JSONObject()
            val stats = o.optJSONObject("appstats") ?: JSONObject()
            val sync = o.optJSONObject("sync") ?: JSONObject()
            val flags = HashMap<String, Boolean>()
            // An absent flags object leaves the map empty, so flag() returns true for every key.
            o.optJSONObject("flags")?.let { fo -> for (k in fo.keys()) flags[k] = truthy(fo, k) }
            // Feed interval defaults to 120 and is raised to at least 30 (10 → 30); stats interval
            // defaults to 120 within 30..3600 (5000 → 3600); absent allow_register or stats.on
            // mean true.
            return ServerInfo(
                name = str(o, "name"), version = str(o, "version"), url = str(o, "url"),
                allowRegister = if (o.has("allow_register")) truthy(o, "allow_register") else true,
                upgradeTitle = str(up, "title"), upgradeText = str(up, "text"),
                upgradeUrl = str(up, "url"), upgradeButton = str(up, "button"),
                docsUrl = str(help, "docs"), supportEmail = str(o, "support_email"),
                feedInterval = o.optInt("feed_interval", 120).coerceAtLeast(30),
                statsOn = if (stats.has("on")) truthy(stats, "on") else true,
                statsInterval = stats.optInt("interval", 120).coerceIn(30, 3600),
                // A missing or non-positive value → 4 MiB.
                blockSize = sync.optInt("block_size", 4_194_304).takeIf { it > 0 } ?: 4_194_304,
                flags = flags,
            )
        }
    }
}
