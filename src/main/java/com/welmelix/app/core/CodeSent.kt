/*
 * Parses a code-sent response and treats a null object as empty, so every field falls back to its
 * empty default.
 */
package com.welmelix.app.core

import org.json.JSONObject

data class CodeSent(
    val email: String,
    val sent: Boolean,
    val resendIn: Int,
    val channels: List<String>,
    val message: String,
) {
    companion object {
        fun from(j: JSONObject?): CodeSent {
            val o = j ?: JSONObject()
            return CodeSent(
                email = o.str("email"),
                sent = o.truthy("sent"),
                resendIn = o.optInt("resend_in"),
                channels = mapObjects(o.optJSONArray("channels")) {
                    // Each channel shows its name and, if set, a space and its target, so "sms"
                    // with "x" becomes "sms x".
                    it.str("channel") + (if (it.str("to").isNotEmpty()) " " + it.str("to") else "")
                },
                message = o.str("message"),
            )
        }
    }
}
