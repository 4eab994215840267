package com.welmelix.app.core

import org.json.JSONObject

/**
 * A structured API error: [key] is a stable key to branch on (never the English [message]) and
 * [data] carries structured context.
 */
open class ApiException(
    val key: String,
    message: String,
    val status: Int = 0,
    val data: JSONObject? = null
) : Exception(message) {

    /** Unauthenticated / bad token. */
    fun isAuth() = key == "auth"

    /** A storage over-quota condition: key "limit" with limit_key "storage_gb". */
    fun isQuota() = key == "limit" && (data?.optString("limit_key") ?: "storage_gb") == "storage_gb"

    /** The gated feature key, or empty when there is none. */
    val feature get() = if (key == "feature") data?.optString("feature") ?: "" else ""
}
