/*
 * Holds a user's profile and converts it to and from JSON. When from gets a null object, it builds
 * an empty user with id 0.
 */
package com.welmelix.app.core

import org.json.JSONObject

data class User(
    val id: Long, val name: String, val email: String, val role: String,
    val verified: Boolean, val phone: String,
    val avatar: String = "", val avatarSm: String = "",
) {
    /**
     * Writes avatarSm under the key avatar_sm, which is the same key that from reads, so it
     * survives a round trip.
     */
    fun toJson() = JSONObject()
        .put("id", id).put("name", name).put("email", email).put("role", role)
        .put("verified", verified).put("phone", phone).put("avatar", avatar).put("avatar_sm", avatarSm)

    companion object {
        fun from(j: JSONObject?) =
            if (j == null) User(0, "", "", "", false, "")
            else User(
                j.optLong("id"), j.str("name"), j.str("email"), j.str("role"),
                j.truthy("verified"), j.str("phone"), j.str("avatar"),
                // an empty avatar_sm falls back to the full-size avatar
                j.str("avatar_sm").ifEmpty { j.str("avatar") },
            )
    }
}
