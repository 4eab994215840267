/*
 * Writes the device fields into the given JSON object and returns it for chaining, with platform
 * set to "android" by default.
 */
package com.welmelix.app.core

import org.json.JSONObject

data class DeviceId(
    val uid: String,
    val name: String,
    val appVersion: String,
    val platform: String = "android",
) {
    fun put(o: JSONObject): JSONObject = o
        .put("device_uid", uid)
        .put("device_name", name)
        .put("platform", platform)
        .put("app_version", appVersion)
}
