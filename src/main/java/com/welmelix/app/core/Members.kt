package com.welmelix.app.core

import org.json.JSONObject

/** The people a folder is shared with; [owner] tells whether the caller may add or remove them. */
class Members(val owner: Boolean, val members: List<Member>) {
    class Member(
        val id: Long, val name: String, val email: String, val role: String,
        val pending: Boolean, val avatar: String,
    )

    companion object {
        fun from(j: JSONObject) = Members(j.truthy("owner"), mapObjects(j.optJSONArray("members")) {
            Member(it.optLong("id"), it.str("name"), it.str("email"), it.str("role"),
                it.truthy("pending"), it.str("avatar"))
        })
    }
}
