/*
 * Holds one device record, parsed from a JSON object by the companion's from factory.
 */
package com.welmelix.app.core

import org.json.JSONObject

data class DeviceInfo(
    val id: Long,
    val name: String,
    val platform: String,
    val appVersion: String,
    val lastSeen: String,
    val userName: String,
    val current: Boolean,
) {
    companion object {
        /**
         * A missing or non-numeric id yields 0 via optLong; other fields use str and truthy.
         */
        fun from(j: JSONObject) = DeviceInfo(
            id = j.optLong("id"),
            name = j.str("name"),
            platform = j.str("platform"),
            appVersion = j.str("app_version"),
            lastSeen = j.str("last_seen"),
            userName = j.str("user_name"),
            current = j.truthy("current"),
        )
    }
}
