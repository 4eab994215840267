/*
 * Builds a sign-in or sign-up result from the server's JSON reply. Each nested object is handed to
 * its type's own from, and the whole reply is kept in raw.
 */
package com.welmelix.app.core

import org.json.JSONObject

/** What a successful sign-in/sign-up returns. */
data class AuthResult(
    val token: String,
    val deviceId: Long,
    val user: User,
    val workspace: Workspace,
    val plan: Plan,
    val server: ServerInfo,
    val twofaEnabled: Boolean,
    val raw: JSONObject
) {
    companion object {
        /**
         * Absent nested objects are passed on as null. A missing "twofa" object means two-factor
         * is reported as off.
         */
        fun from(j: JSONObject) = AuthResult(
            token = j.str("token"),
            deviceId = j.optLong("device_id"),
            user = User.from(j.optJSONObject("user")),
            workspace = Workspace.from(j.optJSONObject("workspace")),
            plan = Plan.from(j.optJSONObject("plan")),
            server = ServerInfo.from(j.optJSONObject("server")),
            twofaEnabled = j.optJSONObject("twofa")?.truthy("enabled") ?: false,
            raw = j
        )
    }
}
