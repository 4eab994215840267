/*
 * Reads the second sign-in step from JSON and treats null as an empty object. sentTo becomes ""
 * without a "sent" object, and resendIn becomes 0 when absent.
 */
package com.welmelix.app.core

import org.json.JSONObject

/* The second sign-in step: `{ticket, methods, sent{to}, resend_in}`. */
data class TwoStep(val ticket: String, val methods: List<String>, val sentTo: String, val resendIn: Int) {
    companion object {
        fun from(j: JSONObject?): TwoStep {
            val json = j ?: JSONObject()
            return TwoStep(
                json.str("ticket"),
                strings(json.optJSONArray("methods")),
                json.optJSONObject("sent")?.str("to").orEmpty(),
                json.optInt("resend_in")
            )
        }
    }
}
